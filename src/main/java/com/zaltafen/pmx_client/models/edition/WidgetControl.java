/*
 * Models one tappable control drawn on a widget. It is stored as an ORMLite row that links to its
 * widget through widget_id, and it is filled from JSON. The page, type, content and file-path
 * getters forward to the owning Widget and throw WidgetNotFoundException when that reference is
 * null. getWidgetIconId maps the icon string to a string resource id, and isTextWidgetControl
 * turns the missing-widget exception into false.
 */
package com.zaltafen.pmx_client.models.edition;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.zaltafen.pmx_client.R;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.EditionNotFoundException;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.WidgetNotFoundException;
import com.zaltafen.pmx_client.interfaces.HasId;

public class WidgetControl implements HasId<Long> {
	/**
	 * This starts as an empty Widget, so the getters do not throw until setWidget(null) is called
	 * or ORMLite loads a null reference. When a real widget is attached, it is the shared
	 * instance, not a copy.
	 */
	@DatabaseField(columnName = DB_COLUMN_WIDGET_ID, foreign = true, foreignAutoRefresh = true)
	private Widget		mWidget	= new Widget();

	@DatabaseField(id = true, columnName = DB_COLUMN_ID)
	@SerializedName("id")
	public long			mId;

	@DatabaseField(columnName = DB_COLUMN_X)
	@SerializedName("x")
	public int			mX;

	@DatabaseField(columnName = DB_COLUMN_Y)
	@SerializedName("y")
	public int			mY;

	@DatabaseField(columnName = DB_COLUMN_WIDTH)
	@SerializedName("width")
	public int			mWidth;

	@DatabaseField(columnName = DB_COLUMN_HEIGHT)
	@SerializedName("height")
	public int			mHeight;

	@DatabaseField(columnName = DB_COLUMN_ICON)
	@SerializedName("icon")
	public String		mIcon;

	public static final String DB_COLUMN_ID = "id";
	public static final String DB_COLUMN_WIDGET_ID = "widget_id";
	public static final String DB_COLUMN_HEIGHT = "height";
	public static final String DB_COLUMN_ICON = "icon";
	public static final String DB_COLUMN_WIDTH = "width";
	public static final String DB_COLUMN_X = "x";
	public static final String DB_COLUMN_Y = "y";

	public WidgetControl() {
		// NO IMPL. NEEDED
	}

	@Override
	public Long getId() {
		return mId;
	}

	public long getWidgetId() throws WidgetNotFoundException {
		if (mWidget == null) {
			throw new WidgetNotFoundException("No widget found at widget control with id: " + this.mId);
		}

		// This returns the id of whatever Widget is attached, which is 0 for the default empty
		// instance.
		return this.mWidget.mId;
	}

	public void setWidget(final Widget pWidget) {
		this.mWidget = pWidget;
	}

	/**
	 * This writes into the attached Widget object itself. After setWidget(w), setWidgetId(5)
	 * changes w.mId to 5. With no widget attached, it does nothing.
	 */
	public void setWidgetId(final long pWidgetId) {
		if (mWidget != null) {
			this.mWidget.mId = pWidgetId;
		}
	}

	public long getPageId() throws WidgetNotFoundException {
		if (this.mWidget == null) {
			throw new WidgetNotFoundException("No widget found at widget control with id: " + this.mId);
		}

		return this.mWidget.getPageId();
	}

	public WidgetType getType() throws WidgetNotFoundException {
		if (this.mWidget == null) {
			throw new WidgetNotFoundException("No widget found at widget control with id: " + this.mId);
		}

		return this.mWidget.getType();
	}

	public String getContent() throws WidgetNotFoundException {
		if (this.mWidget == null) {
			throw new WidgetNotFoundException("No widget found at widget control with id: " + this.mId);
		}

		return this.mWidget.mContent;
	}

	public String getLocalFilePath() throws EditionNotFoundException, PageNotFoundException, WidgetNotFoundException {
		if (this.mWidget == null) {
			throw new WidgetNotFoundException("No widget found at widget control with id: " + this.mId);
		}

		return this.mWidget.getLocalFilePath();
	}

	public int getWidgetIconId() {
		// Weblink is the default, so any unmatched icon, such as "game", and the explicit "url"
		// case give the same id. mIcon must be non-null, because equals is called on it.
		int iconId = R.string.icon_widget_weblink;

		if (mIcon.equals(Widget.KEY_IMAGE)) {
			iconId = R.string.icon_widget_image;
		} else if (mIcon.equals(Widget.KEY_TEXT)) {
			iconId = R.string.icon_widget_text;
		} else if (mIcon.equals(Widget.KEY_AUDIO)) {
			iconId = R.string.icon_widget_audio;
		} else if (mIcon.equals(Widget.KEY_VIDEO)) {
			iconId = R.string.icon_widget_play;
		} else if (mIcon.equals(Widget.KEY_EMAIL)) {
			iconId = R.string.icon_widget_email;
		} else if (mIcon.equals(Widget.KEY_MAPS)) {
			iconId = R.string.icon_widget_map;
		} else if (mIcon.equals(Widget.KEY_GALLERY)) {
			iconId = R.string.icon_widget_image_gallery;
		} else if (mIcon.equals(Widget.KEY_FACEBOOK)) {
			iconId = R.string.icon_widget_facebook;
		} else if (mIcon.equals(Widget.KEY_TWITTER)) {
			iconId = R.string.icon_widget_twitter;
		} else if (mIcon.equals(Widget.KEY_YOUTUBE)) {
			iconId = R.string.icon_widget_youtube;
		} else if (mIcon.equals(Widget.KEY_CLASSIC)) {
			iconId = R.string.icon_widget_html;
		} else if (mIcon.equals(Widget.KEY_PAGE)) {
			iconId = R.string.icon_widget_pagelink;
		} else if (mIcon.equals(Widget.KEY_URL)) {
			iconId = R.string.icon_widget_weblink;
		}

		return iconId;
	}

	public boolean isTextWidgetControl() {
		boolean isText = false;

		try {
			// A missing widget yields false instead of propagating the exception.
			isText = this.getType() == WidgetType.TEXT;
		} catch (WidgetNotFoundException ignored) {}

		return isText;
	}
}
