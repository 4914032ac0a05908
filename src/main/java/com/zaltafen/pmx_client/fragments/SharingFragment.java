/*
 * Shows a list of special-interest links loaded from the database in the background, and opens
 * each tapped link in an external or internal browser. Sharing buttons are shown or hidden by
 * branding flags when the view is built. The fragment is registered on the event bus between
 * onResume and onPause, so a FacebookShareEvent starts a Facebook wall post only while it is in
 * the foreground.
 */
package com.zaltafen.pmx_client.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.FacebookException;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.adapters.ToolbarSpecialInterestsAdapter;
import com.zaltafen.pmx_client.database.AsyncDatabaseHelper;
import com.zaltafen.pmx_client.exceptions.CoverNotFoundException;
import com.zaltafen.pmx_client.fragments.base.BaseFragment;
import com.zaltafen.pmx_client.listener.AutomaticInvokerTaskListener;
import com.zaltafen.pmx_client.models.profile.SpecialInterest;
import com.zaltafen.pmx_client.utils.Branding;
import com.zaltafen.pmx_client.utils.FacebookShareHelper;
import com.zaltafen.pmx_client.utils.FlurryHelper;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.ottoevents.FacebookShareEvent;
import com.squareup.otto.Subscribe;

import java.util.List;

public class SharingFragment extends BaseFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

  }

  @Override
  public void onResume() {
    super.onResume();
    // Paired with the unregister in onPause, so the @Subscribe handler below only receives events
    // while the fragment is resumed.
    tryRegisterEventBus();
  }

  @Override
  public void onPause() {
    super.onPause();
    tryUnregisterEventBus();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.sharing_fragment_layout, container, false);

    // The list is filled later by the async callback, which holds on to this same view. Branding
    // is applied right away and does not wait for the query.
    initListViewAsync(view);
    applyBrandingSettings(view);

    return view;
  }

  private void initListViewAsync(final View view) {
    AsyncDatabaseHelper.getSpecialInterests(new AutomaticInvokerTaskListener<List<SpecialInterest>>() {
      @Override
      public void onTaskFinished(List<SpecialInterest> specialInterests) {
        initListView(specialInterests, view);
      }
    });
  }

  private void initListView(final List<SpecialInterest> specialInterests, View view) {
    ListView listView = (ListView) view.findViewById(R.id.special_interests_list);
    listView.setAdapter(new ToolbarSpecialInterestsAdapter(mContext, specialInterests));

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter was built from this same list, so the clicked position indexes the matching
        // item.
        handleOpenSpecialInterestLink(specialInterests.get(position));
      }
    });
  }

  private void handleOpenSpecialInterestLink(SpecialInterest specialInterest) {
    // The item's own flag chooses the browser. Both branches pass the same mUri.
    if (specialInterest.isExternalLink()) {
      Utils.openExternalBrowser(mContext, specialInterest.mUri);
    } else {
      Utils.openInternalBrowser(mContext, specialInterest.mUri);
    }
  }

  private void applyBrandingSettings(View view) {
    // Each flag key is resolved through Branding to a visibility constant, which is applied
    // unchanged to its view.
    setVisibility(view.findViewById(R.id.sharing_container), Branding.getVisibilityForBoolean(
        "sharing_enabled"));
    setVisibility(view.findViewById(R.id.sharing_fragment_email_button), Branding.getVisibilityForBoolean(
        "sharing_email_enabled"));
    setVisibility(view.findViewById(R.id.sharing_fragment_facebook_button), Branding.getVisibilityForBoolean(
        "sharing_facebook_enabled"));
  }

  private void setVisibility(View view, int visibility) {
    view.setVisibility(visibility);
  }

  @Subscribe
  public void onClickFacebookSharing(FacebookShareEvent event) {
    trySendFacebookShareIntent();
  }

  private void trySendFacebookShareIntent() {
    try {
      postOnFacebookWall();
      FlurryHelper.logEvent("share_facebook", "kiosk");
    } catch (Exception e) {
      toastLong(R.string.toast_facebook_not_installed);
    }
  }

  private void postOnFacebookWall() throws FacebookException, CoverNotFoundException {
    new FacebookShareHelper().postOnFacebookWall(getActivity());
  }
}
