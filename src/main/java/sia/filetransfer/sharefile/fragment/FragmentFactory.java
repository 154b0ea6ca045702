/*
 * Maps a tab position to its fragment: 0 apps, 1 images, 2 music, 3 video, and any other value a
 * file picker. The first fragment built for each position is kept in a static cache, so later
 * calls for that position return the same instance.
 */
package sia.filetransfer.sharefile.fragment;

import androidx.collection.SparseArrayCompat;

import sia.filetransfer.sharefile.base.BaseFragment;

public class FragmentFactory {
    /**
     * Static, so the cache is shared by all callers and outlives any single activity.
     */
    static SparseArrayCompat<BaseFragment> cache = new SparseArrayCompat<>();

    public static BaseFragment getFragment(int position) {
        BaseFragment fragment = cache.get(position);

        if (fragment != null) {
            return fragment;
        } else {
            if (position == 0) {
                fragment = new AppFragment();
            } else if (position == 1) {
                fragment = new ImageFragment();
            } else if (position == 2) {
                fragment = new MusicFragment();
            } else if (position == 3) {
                fragment = new VideoFragment();
            } else {
                // Negative values and values of 4 or more land here. Each distinct position still
                // gets its own picker, so positions 4 and 7 give two instances.
                fragment = new ExFilePickerFragment();
            }

            cache.put(position, fragment);
            return fragment;
        }
    }
}
