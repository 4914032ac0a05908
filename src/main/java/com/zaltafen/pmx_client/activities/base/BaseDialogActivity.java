/*
 * Dialog-styled base activity: on creation it requests a fullscreen window, inflates the dialog
 * layout, sets the window to the UiUtils dialog width, fills the header title and icon from intent
 * extras and shows a LoginFragment in the content container. The four replace methods differ only
 * in whether they add slide animations and a back stack entry, and each commits through
 * commitReplaceTransaction into that same container. A touch outside the window's decor bounds
 * ends the activity through onDismissDialog. getDialogIntent builds launch intents that carry the
 * header extras handleIntentExtras reads.
 */
package com.zaltafen.pmx_client.activities.base;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.fragments.signing.LoginFragment;
import com.zaltafen.pmx_client.interfaces.ProgressDialogInterface;
import com.zaltafen.pmx_client.utils.ProgressDialogHelper;
import com.zaltafen.pmx_client.utils.UiUtils;
import com.zaltafen.pmx_client.views.IconView;

public class BaseDialogActivity extends BaseFragmentActivity implements ProgressDialogInterface {

    public static final String INTENT_EXTRA_TITLE = "dialog_header_title";
    public static final String INTENT_EXTRA_ICON = "dialog_header_icon";

    private TextView mDialogTitle;
    private IconView mDialogTitleIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.dialog_base_layout);
        // setContentView must come before sizing and initViews, and initViews must come before
        // handleIntentExtras, because handleIntentExtras writes into the header views that
        // initViews finds.
        setDialogWidth();
        initViews();
        handleIntentExtras(getIntent().getExtras());
        replaceFragment(new LoginFragment());
    }

    private void setDialogWidth() {
        getWindow().setLayout(UiUtils.getDialogScreenWidth(BaseDialogActivity.this), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void initViews() {
        mDialogTitle = (TextView) findViewById(R.id.dialog_header_title);
        mDialogTitleIcon = (IconView) findViewById(R.id.dialog_header_icon);
    }

    protected void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        commitReplaceTransaction(fragment, transaction);
    }

    protected void replaceFragmentAnimated(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The four arguments are the enter, exit, pop-enter and pop-exit animations.
        transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
        commitReplaceTransaction(fragment, transaction);
    }

    protected void replaceFragmentAddBackstack(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // A null name leaves the entry unnamed, so Back pops this replacement and restores the
        // previous fragment instead of finishing the activity.
        transaction.addToBackStack(null);
        commitReplaceTransaction(fragment, transaction);
    }

    protected void replaceFragmentAddBackstackAnimated(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out);
        transaction.addToBackStack(null);
        commitReplaceTransaction(fragment, transaction);
    }

    private void commitReplaceTransaction(Fragment fragment, FragmentTransaction transaction) {
        transaction.replace(R.id.base_dialog_content_fragment, fragment);
        transaction.commit();
    }

    private void handleIntentExtras(Bundle extras) {
        // Extras are null when the intent carries none, and the header then stays as the layout
        // defines it.
        if (extras != null) {
            mDialogTitle.setText(extras.getString(INTENT_EXTRA_TITLE));
            mDialogTitleIcon.setIcon(extras.getString(INTENT_EXTRA_ICON));
        }
    }

    /**
     * cls is the activity to start, and the title and icon go under the same keys that
     * handleIntentExtras reads in that activity.
     */
    protected Intent getDialogIntent(Class cls, String title, String icon) {
        Intent intent = new Intent(BaseDialogActivity.this, cls);
        intent.putExtra(INTENT_EXTRA_TITLE, title);
        intent.putExtra(INTENT_EXTRA_ICON, icon);
        return intent;
    }

    /**
     * The View parameter fits the click-handler signature and is not used.
     */
    public void onClickDialogClose(View view) {
        finish();
    }

    @Override
    public void showProgressDialog() {
        ProgressDialogHelper.show(this, false);
    }

    @Override
    public void dismissProgressDialog() {
        ProgressDialogHelper.dismiss();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The decor view's hit rect is compared with the event coordinates after they are
        // truncated to int. For example, with bounds 0,0 to 600,400, a touch at (650.7, 100)
        // becomes (650, 100). That point falls outside, so the method calls onDismissDialog and
        // returns false without passing the event to any view.
        Rect dialogBounds = new Rect();
        getWindow().getDecorView().getHitRect(dialogBounds);
        if (!dialogBounds.contains((int) ev.getX(), (int) ev.getY())) {
            onDismissDialog();
            return false;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Subclasses can override this hook to change what an outside touch does, and by default it
     * closes the activity.
     */
    protected void onDismissDialog() {
        finish();
    }

}
