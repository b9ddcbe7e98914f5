/*
 * Feeds a ListView with technique rows from a JSON array given by the caller, one adapter item per
 * array element, in order. Each getView call asks AppConfig whether favorites are suppressed, then
 * draws either a basic cell or a favorites cell in which position 0 is a header. Tapping a row's
 * thumb flips its Favorite flag and writes the configuration loaded in the constructor back
 * through AppConfig. In a favorites-only list the tapped row is also dropped.
 */
package ws.handcrafted.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.handcrafted.AppConfig;
import ws.handcrafted.Resource;

public class NestedTechniquesArrayAdapter extends ArrayAdapter<JSONObject> {

    /**
     * Key of the boolean on each row that toggleFavorite flips and setFavoriteImage shows; a row
     * without it makes getBoolean throw.
     */
    private static final String FAVORITE = "Favorite";
    /**
     * Only position 0 gets the header type, so the list never hands a header cell to a technique
     * row for reuse; the count of two must match these two ids.
     */
    private static final int HEADER_VIEW_TYPE = 0;
    private static final int CONTENT_VIEW_TYPE = 1;
    private static final int VIEW_TYPES = 2;

    /**
     * Loaded once in the constructor; toggleFavorite writes this whole object back, and getConfig
     * hands out the same instance.
     */
    private JSONObject mConfig = null;

    /**
     * True when the list shows favorites only, so a row tapped in it is removed at once.
     */
    private boolean mFavorites;

    private JSONArray mRows;

    // A cell's text colours before a disabled row greys them, put back on enabled rows.
    private ColorStateList mTextColors;

    /**
     * The text colors come from a new TextView before any cell can be greyed, so they hold the
     * theme's default; an array element that is not an object throws JSONException and stops
     * construction.
     */
    public NestedTechniquesArrayAdapter(Context context, boolean favorites, JSONArray rows) throws JSONException, IOException {
        super(context, Resource.id(context, "technique_list_cell_textview"));
        mConfig = AppConfig.getInstance().readConfiguration(context);
        mFavorites = favorites;
        mRows = rows;
        mTextColors = new TextView(context).getTextColors();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            add(row);
        }
    }

    public boolean toggleFavorite(JSONObject item) throws JSONException, IOException {
        // A missing or non-boolean Favorite throws before anything is written; otherwise true
        // becomes false and false becomes true.
        boolean newFavorite = (item.getBoolean(FAVORITE) == true) ? false : true;
        item.put(FAVORITE, newFavorite);
        AppConfig.getInstance().writeConfiguration(getContext(), mConfig);
        notifyDataSetChanged();
        return newFavorite;
    }

    public void setFavoriteImage(ImageView imageView, boolean favorite) {
        if (favorite) {
            imageView.setImageResource(Resource.drawable(getContext(), "thumbsup_tablecell_on"));
        } else {
            imageView.setImageResource(Resource.drawable(getContext(), "thumbsup_tablecell_off"));
        }
    }

    @Override
    public int getItemViewType (int position) {
        // For example, position 0 gives 0 and position 5 gives 1.
        return position == 0 ? HEADER_VIEW_TYPE : CONTENT_VIEW_TYPE;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return AppConfig.getInstance().suppressFavorites(getContext()) ?
            getBasicView(position, convertView, parent) :
            getFavoritesView(position, convertView, parent);
    }

    /**
     * Header rows only get a light grey background; other rows get a transparent background, their
     * icon and a text color, so a recycled header cell loses its grey.
     */
    public View getBasicView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // No view to reuse, so inflate a new cell
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            convertView = inflater.inflate(
                Resource.layout(getContext(), "basic_technique_list_cell"),
                null
            );
        }
        final JSONObject item = getItem(position);
        TextView textView = (TextView) convertView.findViewById(
            Resource.id(getContext(), "technique_list_cell_textview")
        );
        ImageView imageView = (ImageView) convertView.findViewById(
            Resource.id(getContext(), "technique_list_cell_imageView")
        );
        try {
            textView.setText(
                AppConfig.buildTechniqueSpanned(item)
            );
            if (item.has("Header") && item.getBoolean("Header")) {
                convertView.setBackgroundColor(Color.LTGRAY);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
                // The Icon value is looked up directly as a drawable name.
                if (item.has("Icon")) {
                    imageView.setImageResource(
                        Resource.drawable(getContext(), item.getString("Icon"))
                    );
                    if (item.has("NestedRows")) {
                        JSONArray nestedRows = item.getJSONArray("NestedRows");
                        for (int i=0;i < nestedRows.length();i++) {
                            JSONObject nestedRow = nestedRows.getJSONObject(i);
                            String iconName = nestedRow.getString("Icon");
                        }
                    }
                } else {
                    // Cleared so a recycled cell keeps no icon from an earlier row.
                    imageView.setImageDrawable(null);
                }
                // Both branches set a color, since a reused cell may still carry the grey of a
                // disabled row.
                if (!AppConfig.getInstance().isTechniqueEnabled(item)) {
                    textView.setTextColor(Color.LTGRAY);
                } else {
                    textView.setTextColor(mTextColors);
                }
            }
        } catch (JSONException exception) {
            // A JSON error leaves the cell partly bound: the text may be set while the icon and
            // color still belong to an earlier row.
            exception.printStackTrace();
        }
        return convertView;
    }

    /**
     * Position 0 only inflates the header and binds nothing. Rows with an Icon are fixed action
     * rows, showing play_all for "play_all.png" and other_apps for any other value; rows without
     * one show a tappable thumb.
     */
    public View getFavoritesView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // No view to reuse, so inflate a header or technique cell
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            // Only chosen when nothing is reused; getItemViewType makes sure a reused view already
            // has the right layout.
            if (position == 0) {
                convertView = inflater.inflate(
                    Resource.layout(getContext(), "header_cell"),
                    null
                );
            } else {
                convertView = inflater.inflate(
                    Resource.layout(getContext(), "technique_list_cell"),
                    null
                );
            }
        }
        if (position != 0) {
            final JSONObject item = getItem(position);
            TextView textView = (TextView) convertView.findViewById(
                Resource.id(getContext(), "technique_list_cell_textview")
            );
            ImageView imageView = (ImageView) convertView.findViewById(
                Resource.id(getContext(), "technique_list_cell_imageView")
            );
            try {
                textView.setText(
                    AppConfig.buildTechniqueSpanned(item)
                );
                if (item.has("Icon")) {
                    if ("play_all.png".equals(item.getString("Icon"))) {
                        imageView.setImageResource(
                            Resource.drawable(getContext(), "play_all")
                        );
                    } else {
                        imageView.setImageResource(
                            Resource.drawable(getContext(), "other_apps")
                        );
                    }
                    // A recycled cell may still hold a favorite row's toggle.
                    imageView.setOnClickListener(null);
                    imageView.setClickable(false);
                } else {
                    // A missing Favorite flag throws here, so neither the toggle nor the text
                    // color is set for that row.
                    setFavoriteImage(imageView, item.getBoolean(FAVORITE));
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                toggleFavorite(item);
                                // The tapped row is removed from a favorites-only list whatever
                                // its new flag value is.
                                if (mFavorites) {
                                    remove(item);
                                }
                                notifyDataSetChanged();
                            } catch (JSONException exception) {
                                exception.printStackTrace();
                            } catch (IOException exception) {
                                exception.printStackTrace();
                            }
                        }
                    });
                }
                if (!AppConfig.getInstance().isTechniqueEnabled(item)) {
                    textView.setTextColor(Color.LTGRAY);
                } else {
                    textView.setTextColor(mTextColors);
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return convertView;
    }

    /**
     * Returns the live configuration object, so changes made by the caller are included in later
     * writes from toggleFavorite.
     */
    public JSONObject getConfig() {
        return mConfig;
    }
}
