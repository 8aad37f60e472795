/*
 * A lazily created singleton caches typefaces loaded from assets by path, so repeated requests for
 * the same font reuse one Typeface instead of reading the asset again.
 */
package net.evvivo.lib.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Map;
import java.util.WeakHashMap;

public class TypefaceCache {

	private static final String TAG = TypefaceCache.class.getSimpleName();

	/**
	 * The holder class delays creating the instance until getInstance first runs.
	 */
	private static final class SingletonHolder {
		private static final TypefaceCache INSTANCE = new TypefaceCache();
	}

	/**
	 * Keys are held weakly, so an entry can vanish once its path string has no other strong
	 * reference, and the font is then loaded again.
	 */
	private Map<String, Typeface> cache = new WeakHashMap<String, Typeface>();

	private TypefaceCache() {}

	public static TypefaceCache getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public final Typeface getTypeface(Context context, String path) {
		Typeface face;
		if (cache.containsKey(path)) {
			face = cache.get(path);
		} else {
			face = Typeface.createFromAsset(context.getAssets(), path);
			cache.put(path, face);
		}
		return face;
	}

	@Override
	public void finalize() throws Throwable { super.finalize();}
}
