/*
 * Shows one onboarding step with an image, a title and a blurb taken from its arguments, and keeps
 * the fragment across configuration changes. The image first comes from a bundled drawable named
 * after the last path segment of the image URL minus its extension, then is replaced by the bitmap
 * from the Volley ImageLoader if one arrives. If the download fails and no bundled drawable
 * matched, a default welcome drawable is shown. Title and blurb are rendered as HTML.
 */
package com.symetia.products.telstraone.panels;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.boost.products.boostgo.R;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.symetia.products.telstraone.util.ContentManager;

public class OnboardingStepFragment extends Fragment
{
    public final String TAG = getClass().getSimpleName();
    private String imageUrl;
    private String title;
    private String blurb;
    private ImageLoader mImageLoader;

    /**
     * 0 means no bundled drawable matched; the error callback reads it to decide on the default
     * image.
     */
    int imageResId;

    private LinearLayout rootLayout;

    /**
     * Set in onCreateView before getImageResourceId, which needs it for resource lookup.
     */
    private Context mContext;

    /**
     * Create an OnboardingStepFragment with the given image, title and blurb
     *
     * @return new OnboardingStepFragment
     */
    public static Fragment newInstance(String imageUrl, String title, String blurb)
    {
        Fragment fragment = new OnboardingStepFragment();
        Bundle args = new Bundle();

        args.putString("OnboardingImageURL", imageUrl);
        args.putString("OnboardingTitle", title);
        args.putString("OnboardingBlurb", blurb);

        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        mContext = getActivity();

        mImageLoader = ContentManager.getImageLoader();

        rootLayout = (LinearLayout) inflater.inflate(R.layout.fragment_onboarding_step_generic, container, false);

        Bundle bundle = getArguments();

        imageUrl = bundle.getString("OnboardingImageURL");
        title = bundle.getString("OnboardingTitle");
        blurb = bundle.getString("OnboardingBlurb");

        // An empty URL is replaced by a fixed placeholder so the split and the loader receive a
        // non-empty string.
        imageUrl = TextUtils.isEmpty(imageUrl) ? "EMPTY" : imageUrl;

        title = TextUtils.isEmpty(title) ? "" : title;
        blurb = TextUtils.isEmpty(blurb) ? "" : blurb;

        final ImageView imageView = (ImageView) rootLayout.findViewById(R.id.OnboardingStepImage);
        // Example: "images/step_one.png" looks up a drawable named "step_one".
        imageResId = getImageResourceId(imageUrl);

        if (imageResId != 0)
        {
            imageView.setImageResource(imageResId);
        }

        // Volley's ImageLoader may call onResponse first with no bitmap before the download
        // finishes, hence the null check that keeps the bundled image in place.
        mImageLoader.get(imageUrl, new ImageLoader.ImageListener()
        {
            private final String TAG = OnboardingStepFragment.class.getSimpleName() + ".ImageLoader.ImageListener";

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
            {
                Bitmap bitmap = null;

                try
                {
                    bitmap = response.getBitmap();
                } catch(Exception e){
                    // Image not loaded, we show/leave the local resource instead
                    Log.e(TAG, "Image could not be loaded: " + e.getMessage());
                }

                if (bitmap != null)
                {
                    imageView.setImageBitmap(bitmap);
                    imageView.invalidate();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Image not loaded, we show/leave the local resource instead - if we don't have one, show default
                if (imageResId == 0 )
                {
                    imageView.setImageResource(R.drawable.ft_welcome);
                }
            }

        });

        ((TextView) rootLayout.findViewById(R.id.OnboardingStepTile)).setText(Html
                .fromHtml(title));
        ((TextView) rootLayout.findViewById(R.id.OnboardingStepBlurb)).setText(Html
                .fromHtml(blurb));

        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    // Get and return the local resource id
    private int getImageResourceId(String imageUrl)
    {
        int id = 0; // Default not set/found

        try
        {
            // Example: "a/b/step.one.png" gives "step.one.png", and the last dot trims it to
            // "step.one"; a name without a dot is used whole.
            String[] levels = imageUrl.split("/");
            String fileName = levels[levels.length - 1]; // Last path segment

            int index = fileName.lastIndexOf(".");

            if (index < 0)
            {
                index = fileName.length();
            }
            fileName = fileName.substring(0, index); // Remove extension

            // Try to find the local resource by same name as file name
            id = mContext.getResources().getIdentifier(fileName, "drawable", mContext.getPackageName());
        } catch (Exception e)
        {
            Log.e(TAG, "Local resource Image could not be loaded: " + e.getMessage());
        }
        return id;
    }
}
