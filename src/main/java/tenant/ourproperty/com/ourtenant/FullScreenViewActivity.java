/*
 * onCreate reads the name list and the start position from the intent and sets an adapter that
 * makes each page a plain view. instantiateItem builds the view, adds it to the container and
 * returns the view itself as the page key. isViewFromObject and destroyItem rely on that key being
 * the view. The start position is applied after the adapter is set, since the pager has no pages
 * to move to before then.
 */
package tenant.ourproperty.com.ourtenant;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import tenant.ourproperty.com.ourtenant.common.Common;

/**
 * Shows a job's media full screen, one page each, starting at "position" of the "imagenames"
 * list (folder and file name joined). Photos are shown as images, videos (.mp4) play with media
 * controls. Media under "/stories/" comes from the media host.
 */
public class FullScreenViewActivity extends OurTenantActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_view);

        final ArrayList<String> imageNames = getIntent().getStringArrayListExtra("imagenames");
        final MyApplication myApplication = (MyApplication) getApplicationContext();

        ViewPager viewPager = (ViewPager) findViewById(R.id.fullscreen_viewpager);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageNames.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                String path = imageNames.get(position);
                View page;
                // The type is judged by the name's ending alone. Anything not ending in .mp4,
                // other video types included, takes the image path.
                if (path.endsWith(".mp4")) {
                    VideoView videoView = new VideoView(FullScreenViewActivity.this);
                    if (path.contains("/stories/")) {
                        // Paths under /stories/ are appended to the media host; all others go to
                        // the VideoView as given.
                        videoView.setVideoURI(Uri.parse(ApiEndPoint.MEDIA + path));
                    } else {
                        videoView.setVideoPath(path);
                    }
                    // Nothing calls start, so the video plays only from the controller.
                    videoView.setMediaController(new MediaController(FullScreenViewActivity.this));
                    page = videoView;
                } else {
                    ImageView imageView = new ImageView(FullScreenViewActivity.this);
                    Common.downloadImagePicasso(FullScreenViewActivity.this, myApplication, imageView, path, false, null, false);
                    page = imageView;
                }
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // Without a position extra the first page is shown. ViewPager clamps a position past the
        // last page to the last page.
        viewPager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }
}
