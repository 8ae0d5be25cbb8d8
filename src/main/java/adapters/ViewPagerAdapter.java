/*
 * Feeds a ViewPager three slides, each inflated from one layout with an image and a caption taken
 * by position from two parallel arrays. instantiateItem adds the new view to the pager and returns
 * it as the page key. isViewFromObject matches pages by reference, and destroyItem removes that
 * same view.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import tenant.ourproperty.com.ourtenant.R;

public class ViewPagerAdapter extends PagerAdapter {

    private Context context;
    private LayoutInflater layoutInflater;

    public ViewPagerAdapter(Context context){
        this.context = context;
    }

    /**
     * Indexed in step with texts, so it needs at least as many entries as texts because getCount
     * uses the length of texts.
     */
    private Integer[] images = {
            R.drawable.login_bgimage_small,
            R.drawable.login_bgimage_small,
            R.drawable.login_bgimage_small
    };

    private String[] texts = { "text1", "text2", "text3" };

    @Override
    public int getCount() {
        return texts.length;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        // The cast requires the slide layout's root to be a RelativeLayout. The comparison itself
        // is by reference.
        return view == (RelativeLayout) o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.layout_slidingviewpager, null);

        ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
        TextView textView = (TextView) view.findViewById(R.id.textview);

        imageView.setImageResource(images[position]);
        textView.setText(texts[position]);

        ViewPager vp = (ViewPager) container;
        vp.addView(view,0);

        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        ViewPager viewPager = (ViewPager) container;
        View view = (View) object;
        viewPager.removeView(view);
    }
}
