/*
 * Lists the buckets from ImageBucketRepository as one step in picking images. Tapping a row marks
 * only that bucket selected and opens ImageChooseActivity with its images, name and the selection
 * limit under request code CODE_2. When that screen reports a finished, non-empty selection within
 * the limit, the list is passed back as this activity's result and the activity closes. The action
 * button closes it without a result.
 */
package com.bellebex.picture.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.main.R;
import com.bellebex.picture.adapter.ImageBucketAdapter;
import com.bellebex.picture.model.ImageBucket;
import com.bellebex.picture.model.ImageItem;
import com.bellebex.picture.storage.AppConstants;
import com.bellebex.picture.storage.ImageBucketRepository;
import com.bellebex.picture.storage.IntentExtras;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ImageBucketChooseActivity extends Activity {

    private ListView listView;
    private List<ImageBucket> buckets = new ArrayList<>();
    private ImageBucketRepository bucketRepository;
    private ImageBucketAdapter bucketAdapter;
    /**
     * Read from the launching intent, defaulting to AppConstants.MAX_IMAGE_COUNT (4); it is both
     * forwarded to the picker and checked against the picker's result.
     */
    private int maxSelectCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_image_bucket_choose);

        // Buckets must be loaded before setupViews, which hands the list to the adapter.
        bucketRepository = ImageBucketRepository.getInstance(getApplicationContext());
        loadBuckets();
        setupViews();
    }

    private void loadBuckets() {
        // Replaces the initial empty list; the adapter and the click handler both use this new
        // reference.
        buckets = bucketRepository.getBuckets(false);
        maxSelectCount = getIntent().getIntExtra(IntentExtras.IntentKeys.MAX_ADD_IMAGE_SIZE, AppConstants.MAX_IMAGE_COUNT);
    }

    private void setupViews() {
        listView = (ListView) findViewById(R.id.listview);
        bucketAdapter = new ImageBucketAdapter(this, buckets);
        listView.setAdapter(bucketAdapter);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText("相册");

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flags the tapped bucket before launching, so the adapter redraws with that
                // selection.
                selectBucket(position);

                Intent intent = new Intent(ImageBucketChooseActivity.this, ImageChooseActivity.class);
                // The cast relies on the bucket's list object being serializable; ImageItem itself
                // is.
                intent.putExtra(IntentExtras.IntentKeys.IMAGE_LIST, (Serializable) buckets.get(position).images);
                intent.putExtra(IntentExtras.IntentKeys.BUCKET_NAME, buckets.get(position).bucketName);
                intent.putExtra(IntentExtras.IntentKeys.MAX_ADD_IMAGE_SIZE, maxSelectCount);
                startActivityForResult(intent, IntentExtras.RequestCodes.CODE_2);
            }
        });

        // Finishing here sets no result, so the caller receives RESULT_CANCELED.
        TextView btn = (TextView) findViewById(R.id.action);
        btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageBucketChooseActivity.this.finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case IntentExtras.RequestCodes.CODE_2:    //相册List界面
                    if (null == data)
                        break;
                    boolean finish = data.getBooleanExtra(IntentExtras.IntentKeys.IMAGE_SELECT_ALL_FINISH, false);
                    ArrayList<ImageItem> list = (ArrayList<ImageItem>) data.getSerializableExtra(IntentExtras.IntentKeys.IMAGE_LIST);
                    // Nothing happens unless the picker flagged completion and returned at least
                    // one image. A list over the limit shows a toast and keeps this screen open,
                    // for example 5 images against the default 4.
                    if (finish && (null != list && list.size() != 0)) {
                        if (list.size() > maxSelectCount) {
                            Toast.makeText(this,"最多只能选择" + maxSelectCount + "张图片", Toast.LENGTH_SHORT).show();
                            break;
                        }
                        Intent i = new Intent();
                        i.putExtra(IntentExtras.IntentKeys.IMAGE_LIST, list);
                        setResult(RESULT_OK, i);
                        finish();
                    }
                    break;
            }
        }
        // The superclass is called for every result, matched or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the flag on every other bucket so at most one is selected; a position outside the
     * list leaves none selected.
     */
    private void selectBucket(int position) {
        int size = buckets.size();
        for (int i = 0; i != size; ++i) {
            if (i == position)
                buckets.get(i).selected = true;
            else
                buckets.get(i).selected = false;
        }
        bucketAdapter.notifyDataSetChanged();
    }
}
