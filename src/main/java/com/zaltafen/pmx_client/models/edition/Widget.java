/*
 * Models one positioned element of an edition page, which is stored as an ORMLite row in
 * "widgets", filled from JSON through its Gson names, and handed between Android components as a
 * Parcelable. The raw type string mType drives most behaviour. getType maps it to a WidgetType,
 * and the file, download, external-browser and priority checks all branch on that result. mContent
 * serves both as the download URL and as the input to the extension check that decides external
 * opening. The parcel writer and the private parcel constructor must keep one shared field order.
 * Controls are flattened by hand, and the data holder travels as a JSON string.
 */
package com.zaltafen.pmx_client.models.edition;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.zaltafen.pmx_client.enums.WidgetType;
import com.zaltafen.pmx_client.exceptions.PageNotFoundException;
import com.zaltafen.pmx_client.exceptions.json.DataNotInJsonException;
import com.zaltafen.pmx_client.interfaces.HasResource;
import com.zaltafen.pmx_client.models.edition.widgetdata.SharedWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.SpecificWidgetData;
import com.zaltafen.pmx_client.models.edition.widgetdata.WidgetDataHolder;
import com.zaltafen.pmx_client.utils.Utils;
import com.zaltafen.pmx_client.utils.io.FileHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = Widget.DB_TABLE_NAME)
public class Widget extends DownloadableFile implements HasResource, Parcelable {
	private static final String LOG_TAG = Widget.class.getSimpleName();

	/**
	 * This field and mPageId carry no JSON name annotation. Callers set them through setEditionId
	 * and setPageId, and both travel in the parcel.
	 */
	@DatabaseField(columnName = DB_COLUMN_EDITION_ID)
	private long		mEditionId;
	@DatabaseField(columnName = DB_COLUMN_PAGE_ID)
	private long		mPageId;

	/**
	 * This is the primary key of the row, and getId returns it boxed.
	 */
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

	@DatabaseField(columnName = DB_COLUMN_DESCRIPTION)
	@SerializedName("description")
	public String		mDescription;

	@DatabaseField(columnName = DB_COLUMN_CONTENT)
	@SerializedName("content")
	public String		mContent;

	@DatabaseField(columnName = DB_COLUMN_TYPE)
	@SerializedName("type")
	private String		mType;

	/**
	 * ORMLite fills this as a foreign collection, and it may be null or empty. Read it through
	 * getWidgetControls, which tolerates both cases.
	 */
	@SerializedName("controls")
	@ForeignCollectionField(columnName = DB_COLUMN_WIDGET_CONTROLS_ID)
	private Collection<WidgetControl> mControls;

	/**
	 * This stays null when the JSON had no "data" object. The three data getters then throw
	 * DataNotInJsonException instead of returning null.
	 */
	@SerializedName("data")
	@DatabaseField(columnName = DB_COLUMN_DATA_HOLDER_ID, foreign = true, foreignAutoRefresh = true)
	private WidgetDataHolder mDataHolder;

	public Widget() {
		// Nothing to do here
	}

	@Override
	public Long getId() {
		return mId;
	}

	/**
	 * These are the raw type strings matched by getType and the icon strings matched by
	 * WidgetControl.getWidgetIconId. KEY_URL and KEY_GAME have no branch in getType, so a widget
	 * typed "url" or "game" resolves to UNKNOWN.
	 */
	public static final String KEY_IMAGE = "image";
	public static final String KEY_AUDIO = "audio";
	public static final String KEY_VIDEO = "video";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_MAPS = "maps";
	public static final String KEY_GALLERY = "gallery";
	public static final String KEY_FACEBOOK = "facebook";
	public static final String KEY_TWITTER = "twitter";
	public static final String KEY_TEXT = "text";
	public static final String KEY_CLASSIC = "classic";
	public static final String KEY_PAGE = "page";
	public static final String KEY_URL = "url";
	public static final String KEY_URL_INTERN = "url_intern";
	public static final String KEY_URL_EXTERN = "url_extern";
	public static final String KEY_YOUTUBE = "youtube";
	public static final String KEY_CLIPPING = "image_clipping";
	public static final String KEY_DEEP_LINK = "deeplink";
	public static final String KEY_GAME = "game";

	public static final String DB_TABLE_NAME = "widgets";
	public static final String DB_COLUMN_ID = "id";
	public static final String DB_COLUMN_EDITION_ID = "edition_id";
	public static final String DB_COLUMN_PAGE_ID = "page_id";
	public static final String DB_COLUMN_TYPE = "type";
	public static final String DB_COLUMN_WIDGET_CONTROLS_ID = "widget_controls_id";
	public static final String DB_COLUMN_DATA_HOLDER_ID = "data_holder_id";
	public static final String DB_COLUMN_CONTENT = "content";
	public static final String DB_COLUMN_DESCRIPTION = "description";
	public static final String DB_COLUMN_HEIGHT = "height";
	public static final String DB_COLUMN_WIDTH = "width";
	public static final String DB_COLUMN_X = "x";
	public static final String DB_COLUMN_Y = "y";

	// Getter / Setter methods

	public void setEditionId(long pEditionId) {
		this.mEditionId = pEditionId;
	}
	@Override
	public long getEditionId() {
		return this.mEditionId;
	}

	public List<WidgetControl> getWidgetControls() {
		// This always returns a new list, empty when mControls is null or empty, so adding or
		// removing items never changes mControls.
		return Utils.isCollectionEmpty(mControls) ? new ArrayList<WidgetControl>()
				: new ArrayList<>(mControls);
	}

	public void setPageId(long pPageId) {
		this.mPageId = pPageId;
	}
	public long getPageId() {
		return this.mPageId;
	}

	// Helper methods

	@Override
	public void deleteResources() throws PageNotFoundException {
		// Any PageNotFoundException from resolving the path propagates to the caller.
		FileHelper.deleteFile(this.getFilePath());
	}

	@Override
	public String getDownloadUrl() {
		// The content string is used directly as the download URL.
		return this.mContent;
	}

	public void setType(String pType) {
		this.mType = pType;
	}

	public boolean isExternalBrowserWidget() {
		WidgetType widgetType = this.getType();
		// The extension check comes first, so a widget of type IMAGE whose content ends in ".pdf"
		// still counts as external.
		return shouldOpenExternally()
				|| widgetType.equals(WidgetType.URL_EXTERN)
				|| widgetType.equals(WidgetType.YOUTUBE)
				|| widgetType.equals(WidgetType.FACEBOOK)
				|| widgetType.equals(WidgetType.TWITTER);
	}

	private boolean shouldOpenExternally() {
		String content = mContent;
		// Because && binds tighter than ||, the SDK check only gates the last four extensions. On
		// API 19 and above, "clip.mp4" returns false, while below 19 it returns true. ".avi",
		// ".pdf", ".ogv" and ".3gp" are external on every version. Matching is case-sensitive, so
		// ".PDF" does not match.
		return content != null &&
				(content.endsWith(".avi") ||
						content.endsWith(".pdf") ||
						content.endsWith(".ogv") ||
						content.endsWith(".3gp") ||
						Build.VERSION.SDK_INT < 19 && (
								content.endsWith(".mp3") ||
										content.endsWith(".wav") ||
										content.endsWith(".webm") ||
										content.endsWith(".mp4")
						)
				);
	}

	public WidgetType getType() {
		final String type = this.mType;

		// mType must be non-null, because equals is called on it directly. Any string without a
		// branch falls through to UNKNOWN.
		return  type.equals(KEY_IMAGE) ? WidgetType.IMAGE :
				type.equals(KEY_CLIPPING) ? WidgetType.IMAGE_CLIPPING :
						type.equals(KEY_AUDIO) ? WidgetType.AUDIO :
								type.equals(KEY_VIDEO) ? WidgetType.VIDEO :
										type.equals(KEY_EMAIL) ? WidgetType.EMAIL :
												type.equals(KEY_MAPS) ? WidgetType.MAPS :
														type.equals(KEY_GALLERY) ? WidgetType.GALLERY :
																type.equals(KEY_FACEBOOK) ? WidgetType.FACEBOOK :
																		type.equals(KEY_TWITTER) ? WidgetType.TWITTER :
																				type.equals(KEY_TEXT) ? WidgetType.TEXT :
																						type.equals(KEY_CLASSIC) ? WidgetType.CLASSIC :
																								type.equals(KEY_PAGE) ? WidgetType.PAGE :
																										type.equals(KEY_URL_INTERN) ? WidgetType.URL_INTERN :
																												type.equals(KEY_URL_EXTERN) ? WidgetType.URL_EXTERN :
																														type.equals(KEY_YOUTUBE) ? WidgetType.YOUTUBE :
																																type.equals(KEY_DEEP_LINK) ? WidgetType.DEEP_LINK : WidgetType.UNKNOWN;
	}

	public String getTypeAsString() {
		return this.mType;
	}

	public String getFilePath() throws PageNotFoundException {
		return FileHelper.getPathToWidget(this);
	}

	public String getLocalFilePath() throws PageNotFoundException {
		return FileHelper.getLocalFilePath(this.getFilePath());
	}

	public String getFileSuffix() {
		String fileSuffix;

		// Only the media types get a file extension.
		switch (this.getType()) {
			case IMAGE:
			case IMAGE_CLIPPING:
				fileSuffix = ".jpg";
				break;
			case AUDIO:
				fileSuffix = ".mp3";
				break;
			case VIDEO:
				fileSuffix = ".mp4";
				break;
			default:
				// Every other type gets the path separator instead of an extension.
				fileSuffix = File.separator;
		}

		return fileSuffix;
	}

	public void setWidgetControls(final List<WidgetControl> pWidgetControls) {
		this.mControls = pWidgetControls;
	}

	public boolean isFileWidget() {
		WidgetType widgetType = this.getType();
		// This set differs from isDownloadableWidget. IMAGE_CLIPPING is a file widget but not
		// downloadable, and CLASSIC, GALLERY and MAPS are downloadable but not file widgets.
		return widgetType.equals(WidgetType.AUDIO) || widgetType.equals(WidgetType.VIDEO)
				|| widgetType.equals(WidgetType.IMAGE) || widgetType.equals(WidgetType.IMAGE_CLIPPING);
	}

	public boolean isDownloadableWidget() {
		WidgetType widgetType = this.getType();
		return widgetType.equals(WidgetType.AUDIO) || widgetType.equals(WidgetType.CLASSIC)
				|| widgetType.equals(WidgetType.IMAGE) || widgetType.equals(WidgetType.GALLERY)
				|| widgetType.equals(WidgetType.VIDEO) || widgetType.equals(WidgetType.MAPS)
				|| widgetType.equals(WidgetType.HTML);
	}

	public void setContent(String pContent) {
		this.mContent = pContent;
	}

	@Override
	public boolean hasResourceOnDisk() {
		boolean exists;

		// Any exception raised while building the path or checking the file is logged and reported
		// as false, so callers never see a failure here.
		try {
			String filePath = this.getFilePath();
			exists = FileHelper.isExisting(filePath);
		} catch (final Exception e) {
			Log.e(LOG_TAG, ":: hasResourceOnDisk ::" + e, e);
			exists = false;
		}

		return exists;
	}

	public boolean hasMapsIcon() {
		boolean hasMaps = false;

		// This compares each control's icon, not the widget type, and stops at the first match.
		// TextUtils.equals tolerates a null icon.
		for (final WidgetControl widgetControl : getWidgetControls()) {
			if (TextUtils.equals(widgetControl.mIcon, KEY_MAPS)) {
				hasMaps = true;
				break;
			}
		}

		return hasMaps;
	}

	public WidgetDataHolder getDataHolder() throws DataNotInJsonException {
		// A missing "data" object in the JSON is reported as an exception rather than a null
		// return.
		if (mDataHolder == null) {
			throw new DataNotInJsonException("data");
		}

		return this.mDataHolder;
	}

	public SharedWidgetData getSharedData() throws DataNotInJsonException {
		if (mDataHolder == null) {
			throw new DataNotInJsonException("data");
		}

		return this.mDataHolder.getSharedData();
	}

	public SpecificWidgetData getSpecificData() throws DataNotInJsonException {
		if (mDataHolder == null) {
			throw new DataNotInJsonException("data");
		}

		return this.mDataHolder.getSpecificData();
	}

	public int getTypePriority() {
		WidgetType type = this.getType();
		// Link-style widgets (PAGE, URL_INTERN and URL_EXTERN) rank 1, and all others rank 0. For
		// example, a PAGE widget outranks an IMAGE widget.
		return type == WidgetType.PAGE || type == WidgetType.URL_INTERN || type == WidgetType.URL_EXTERN ? 1 : 0;
	}

	// Parcelable interface

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel pDest, final int pFlags) {
		// The order of these writes must exactly match the reads in the private Parcel
		// constructor. Adding or reordering a field in only one place shifts every later value.
		pDest.writeLong(this.mId);
		pDest.writeInt(this.mX);
		pDest.writeInt(this.mY);
		pDest.writeInt(this.mWidth);
		pDest.writeInt(this.mHeight);
		pDest.writeString(this.mDescription);
		pDest.writeString(this.mContent);
		pDest.writeString(this.mType);
		pDest.writeLong(this.mEditionId);
		pDest.writeLong(this.mPageId);
		List<WidgetControl> controls = getWidgetControls();
		// The count is written first so the reader knows how many six-field control records
		// follow. The control's widget back-reference is not written.
		pDest.writeInt(controls.size());
		for (WidgetControl control : controls) {
			pDest.writeLong(control.mId);
			pDest.writeInt(control.mX);
			pDest.writeInt(control.mY);
			pDest.writeInt(control.mWidth);
			pDest.writeInt(control.mHeight);
			pDest.writeString(control.mIcon);
		}
		// The data holder is written as a Gson JSON string, or as null when it is absent, so it
		// needs no Parcelable implementation of its own.
		pDest.writeString(this.mDataHolder == null ? null : new Gson().toJson(this.mDataHolder));
	}

	public static final Parcelable.Creator<Widget> CREATOR = new Parcelable.Creator<Widget>() {
		@Override
		public Widget createFromParcel(final Parcel pParcel) {
			return new Widget(pParcel);
		}

		@Override
		public Widget[] newArray(final int pSize) {
			return new Widget[pSize];
		}
	};

	/**
	 * This reads fields in the same order writeToParcel wrote them, and it is reachable only
	 * through CREATOR.
	 */
	private Widget(final Parcel pParcel) {
		this.mId = pParcel.readLong();
		this.mX = pParcel.readInt();
		this.mY = pParcel.readInt();
		this.mWidth = pParcel.readInt();
		this.mHeight = pParcel.readInt();
		this.mDescription = pParcel.readString();
		this.mContent = pParcel.readString();
		this.mType = pParcel.readString();
		this.mEditionId = pParcel.readLong();
		this.mPageId = pParcel.readLong();
		List<WidgetControl> controls = new ArrayList<>();
		// The loop reads as many controls as the stored count. A count of zero, or a negative
		// count, yields an empty list.
		for (int i = pParcel.readInt(); i > 0; i--) {
			WidgetControl control = new WidgetControl();
			// Relinking each control to this widget restores the back-reference that was not
			// parcelled, so the control's forwarding getters work after unparcelling.
			control.setWidget(this);
			control.mId = pParcel.readLong();
			control.mX = pParcel.readInt();
			control.mY = pParcel.readInt();
			control.mWidth = pParcel.readInt();
			control.mHeight = pParcel.readInt();
			control.mIcon = pParcel.readString();
			controls.add(control);
		}
		this.mControls = controls;
		String dataHolder = pParcel.readString();
		// A null string restores a null holder, so the data getters throw just as they did before
		// parcelling.
		this.mDataHolder = dataHolder == null ? null : new Gson().fromJson(dataHolder, WidgetDataHolder.class);
	}
}
