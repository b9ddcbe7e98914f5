/*
 * Builds its own technique rows: the constructor loads the configuration, asks
 * AppConfig.getTechniques for rows using the favorites flag, and adds them as adapter items in
 * order. getView checks AppConfig.suppressFavorites on every call to pick a basic cell or a
 * favorites cell with a header at position 0. A tapped thumb flips the row's Favorite flag, writes
 * mConfig back, and removes the row from a favorites-only list. Disabled rows are dimmed through
 * text alpha rather than text color.
 */
package ws.handcrafted.adapters;

import android.app.Activity;
import android.content.Context;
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

public class TechniquesArrayAdapter extends ArrayAdapter<JSONObject> {

    /**
     * Key of the boolean flag each row must carry; toggleFavorite flips it and the favorites view
     * shows it as a thumb.
     */
    private static final String FAVORITE = "Favorite";
    /**
     * Position 0 alone is a header, which keeps header and technique cells in separate recycling
     * pools; VIEW_TYPES counts these two ids.
     */
    private static final int HEADER_VIEW_TYPE = 0;
    private static final int CONTENT_VIEW_TYPE = 1;
    private static final int VIEW_TYPES = 2;

    /**
     * The object handed to getTechniques and written back on every toggle; getConfig returns this
     * same instance.
     */
    private JSONObject mConfig = null;

    /**
     * Passed to getTechniques and also decides whether a tapped row leaves the list.
     */
    private boolean mFavorites;

    /**
     * Exceptions from reading the configuration, or from an array element that is not an object,
     * leave the adapter unbuilt.
     */
    public TechniquesArrayAdapter(Context context, boolean favorites) throws JSONException, IOException {
        super(context, Resource.id(context, "technique_list_cell_textview"));
        mConfig = AppConfig.getInstance().readConfiguration(context);
        mFavorites = favorites;
        JSONArray rows = AppConfig.getInstance().getTechniques(context, mConfig, favorites);
        for (int i = 0; i < rows.length(); i++) {

            JSONObject row = rows.getJSONObject(i);
            add(row);
        }
    }
    public boolean toggleFavorite(JSONObject item) throws JSONException, IOException {
        // getBoolean throws for a missing or non-boolean flag, so nothing is saved then; a present
        // flag is inverted.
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
        // Example: row 0 maps to 0 and row 7 to 1.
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
     * Header rows get a light grey background and keep whatever icon and alpha the recycled cell
     * had; other rows reset the background, icon and alpha.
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
        JSONObject item = getItem(position);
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
                if (item.has("Icon")) {
                    // The row's Icon string is passed straight to Resource.drawable as a drawable
                    // name.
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
                    // Empties the image so a reused cell shows no stale icon.
                    imageView.setImageDrawable(null);
                }
                // Disabled techniques get their text alpha changed, out of 255.
                if (!AppConfig.getInstance().isTechniqueEnabled(item)) {
                    // The 255f literal forces float division; with a plain 255 and an integer
                    // constant, the result would round down to 0 or 1.
                    textView.setAlpha(AppConfig.GRAYED_OUT / 255f);
                } else {
                    // Full opacity has to be set again, since the cell may have been dimmed for a
                    // disabled row.
                    textView.setAlpha(1f);
                }
            }
        } catch (JSONException exception) {
            // After a JSON error the cell comes back half bound, with fields left from the row it
            // last showed.
            exception.printStackTrace();
        }
        return convertView;
    }

    /**
     * Header position 0 is inflated but never bound. Rows carrying an Icon are fixed action rows
     * with no toggle, showing play_all for "play_all.png" and other_apps for anything else; rows
     * without an Icon get the favorite thumb.
     */
    public View getFavoritesView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // No view to reuse, so inflate a header or technique cell
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            // This branch runs only for fresh cells; reused ones already match the position's view
            // type.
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
            // Final so the click listener below can capture the row it was bound with.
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
                    // Throws when the row has no Favorite flag, which skips the listener and the
                    // alpha for that row.
                    setFavoriteImage(imageView, item.getBoolean(FAVORITE));
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                toggleFavorite(item);
                                // Removed whatever the new flag value is, so any tap in a
                                // favorites-only list drops the row.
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
                    textView.setAlpha(AppConfig.GRAYED_OUT / 255f);
                } else {
                    textView.setAlpha(1f);
                }
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }
        return convertView;
    }

    /**
     * The caller gets the live object, and any edits it makes are saved by the next toggle.
     */
    public JSONObject getConfig() {
        return mConfig;
    }
}
