package sia.filetransfer.sharefile.adapter;

import androidx.fragment.app.c_2;
import androidx.fragment.app.i;
import androidx.fragment.app.m;

import sia.filetransfer.sharefile.fragment.FragmentFactory;
import sia.filetransfer.sharefile.utils.Logger;

public class TabPagerAdapter extends m {

    /**
     * getPageTitle indexes tabTitles by position, so this array needs at least tabCount entries.
     */
    private String[] tabTitles   = {"Applications", "Gallery", "Music", "Video", "File"};
    final        int tabCount = 5;


    public TabPagerAdapter(i fm) {
        super(fm);
    }



    @Override
    public c_2 getItem(int position) {

        Logger.e("Current position------\uff1a"+position);
        // FragmentFactory supplies the fragment for each tab position.
        return FragmentFactory.getFragment(position);
    }


    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }


}
