/*
 * Pages a fixed list of prebuilt views. Each position adds that same view object to the pager
 * container, and destroying a position detaches it, so the page view itself is the key that
 * isViewFromObject compares by identity.
 */
package Models;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over the ready-made intro pages.
 */
public class IntroPagerAdapter extends PagerAdapter {

	List<View> pages;

	public IntroPagerAdapter(List<View> pages) {
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
