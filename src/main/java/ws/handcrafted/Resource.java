/*
 * Maps resource names to ids at run time through Resources.getIdentifier, always looked up in the
 * running app's own package, so callers name resources as strings instead of using R fields. Each
 * typed lookup passes its resource type to the shared identifier helper.
 */
package ws.handcrafted;

import android.content.Context;

/**
 * Looks resources up by name, so the same code serves every app build whatever its R class holds.
 * Each lookup gives 0 when the build has no resource of that name.
 */
public class Resource {

    public static int layout(Context context, String name) {
        return identifier(context, name, "layout");
    }

    public static int id(Context context, String name) {
        return identifier(context, name, "id");
    }

    /**
     * Names from techniques.json may carry the image file's extension ("play_all.png"), which a
     * resource name cannot hold, so it is dropped.
     */
    public static int drawable(Context context, String name) {
        // Only the last extension goes: "play_all.png" gives "play_all" and "a.b.png" gives "a.b".
        // A name with no dot, or whose last dot is its first character, is looked up unchanged.
        int extension = name.lastIndexOf('.');
        return identifier(context, extension > 0 ? name.substring(0, extension) : name, "drawable");
    }

    public static int string(Context context, String name) {
        return identifier(context, name, "string");
    }

    public static int raw(Context context, String name) {
        return identifier(context, name, "raw");
    }

    public static int menu(Context context, String name) {
        return identifier(context, name, "menu");
    }

    public static String getString(Context context, String name) {
        // A name with no string resource yields id 0, which Context.getString rejects with
        // Resources.NotFoundException.
        return context.getString(string(context, name));
    }

    /**
     * The authority under which the manifest registers the provider serving videos from the main
     * expansion file.
     */
    public static String zipFileContentProviderAuth(Context context) {
        return context.getPackageName() + ".zipfile";
    }

    private static int identifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
