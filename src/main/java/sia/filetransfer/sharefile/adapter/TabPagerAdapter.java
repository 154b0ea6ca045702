/*
 * Supplies a fixed pager of five tabs: getItem asks FragmentFactory for the fragment at each
 * position, and getPageTitle reads the matching name from tabTitles.
 */
package sia.filetransfer.sharefile.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import sia.filetransfer.sharefile.fragment.FragmentFactory;
import sia.filetransfer.sharefile.utils.Logger;

public class TabPagerAdapter extends FragmentPagerAdapter {

    private String[] tabTitles   = {"Applications", "Gallery", "Music", "Video", "File"};
    /**
     * Must stay equal to tabTitles.length, since getPageTitle indexes that array for every
     * position below this count.
     */
    final        int tabCount = 5;


    public TabPagerAdapter(FragmentManager fm) {
        super(fm);
    }



    @Override
    public Fragment getItem(int position) {

        Logger.e("Current position------\uff1a"+position);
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
