/*
 * Shows one bucket's pictures, passed in the starting intent, in a grid through ImageAdapter, and
 * toggles each item's selected flag on tap. The selection lives on the ImageItem objects, so
 * getSelected rescans the list whenever it is needed. The action button returns RESULT_OK with the
 * finish flag and the selected items; no other path here calls setResult.
 */
package com.bellebex.picture.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellebex.main.R;
import com.bellebex.picture.adapter.ImageAdapter;
import com.bellebex.picture.model.ImageItem;
import com.bellebex.picture.storage.AppConstants;
import com.bellebex.picture.storage.IntentExtras;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of one album bucket. Tapping a picture selects or unselects it, up to the limit;
 * the action button returns the selected pictures as a finished selection.
 */
public class ImageChooseActivity extends Activity {

    private List<ImageItem> images;
    private ImageAdapter adapter;
    private int maxSelectCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_image_choose);

        // Unchecked cast of the serialized extra; without the extra the grid starts empty.
        images = (List<ImageItem>) getIntent().getSerializableExtra(IntentExtras.IntentKeys.IMAGE_LIST);
        if (images == null) {
            images = new ArrayList<>();
        }
        // The limit defaults to AppConstants.MAX_IMAGE_COUNT when the caller passes none.
        maxSelectCount = getIntent().getIntExtra(IntentExtras.IntentKeys.MAX_ADD_IMAGE_SIZE, AppConstants.MAX_IMAGE_COUNT);
        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra(IntentExtras.IntentKeys.BUCKET_NAME));

        GridView gridView = (GridView) findViewById(R.id.gridview);
        adapter = new ImageAdapter(this, images);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImageItem item = images.get(position);
                // Unselecting always works; selecting is refused at the limit. For example, with 9
                // allowed and 9 selected, a tap on an unselected picture only shows the toast.
                if (!item.selected && getSelected().size() >= maxSelectCount) {
                    Toast.makeText(ImageChooseActivity.this, "最多只能选择" + maxSelectCount + "张图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                item.selected = !item.selected;
                // Redraws the grid after the flag changes.
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(IntentExtras.IntentKeys.IMAGE_SELECT_ALL_FINISH, true);
                // getSelected builds an ArrayList, which goes in through the Serializable overload
                // of putExtra.
                data.putExtra(IntentExtras.IntentKeys.IMAGE_LIST, getSelected());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private ArrayList<ImageItem> getSelected() {
        // Scans in grid order, so the result keeps the display order.
        ArrayList<ImageItem> selected = new ArrayList<>();
        for (ImageItem item : images) {
            if (item.selected) {
                selected.add(item);
            }
        }
        return selected;
    }
}
