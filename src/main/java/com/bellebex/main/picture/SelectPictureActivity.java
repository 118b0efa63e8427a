/*
 * Grid picker over the shared PictureLoader's pictures. onCreate copies the loader's list into
 * selectedPictures, builds the grid and sets the finish counter. Tapping a cell toggles that
 * picture in the loader by its source path: a result of 1 shows the limit toast, and a result of 2
 * refreshes the grid and the counter. Finish requires exactly one selected picture and returns the
 * loader's active pictures under "image_list" with RESULT_OK. The caller fills and limits the
 * loader before starting this activity.
 */
package com.bellebex.main.picture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.bellebex.main.R;
import com.bellebex.picture.model.ImageItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SelectPictureActivity extends Activity implements View.OnClickListener{

    private Picasso imageLoader;

    /** 屏幕宽度 */
    private int screenWidth;

    private ArrayList<ImageItem> selectedPictures = new ArrayList<>();

    private GridView gridView;

    private Button finishButton;

    private PictureAdapter adapter;

    private PictureLoader pictureLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageLoader = Picasso.with(this);

        pictureLoader = PictureLoader.getInstance();

        // The screen width in pixels sizes each cell to a third of the screen.
        screenWidth = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

        setContentView(R.layout.activity_select_picture);

        // Order matters: the list is filled before the adapter is built, and the button text is
        // set only after initViews binds finishButton.
        loadSelected();
        initViews();
        updateFinishButton();
    }

    private void initViews(){
        adapter = new PictureAdapter();
        gridView = (GridView) findViewById(R.id.gridView);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new ItemClickListener());
        finishButton = (Button) findViewById(R.id.btn_finish);
        finishButton.setOnClickListener(this);
    }

    private void loadSelected(){
        // The list is copied once; after a toggle, notifyDataSetChanged redraws the checkmarks
        // from each item's selected flag.
        selectedPictures.addAll(pictureLoader.getPictures());
    }

    private class PictureAdapter extends BaseAdapter{
        @Override
        public Object getItem(int position) {
            return geItem(position);
        }

        @Override
        public int getCount() {
            return selectedPictures.size();
        }

        public ImageItem geItem(int position){
            return selectedPictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PictureHolder pictureHolder;

            if (convertView == null) {
                convertView = View.inflate(SelectPictureActivity.this, R.layout.item_picture, null);
                // One pixel is taken off the width so that three cells fit per row; for example, a
                // width of 1080 gives 359 by 360 cells.
                convertView.setLayoutParams(new AbsListView.LayoutParams(screenWidth/3 - 1, screenWidth/3));
                pictureHolder = new PictureHolder();

                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.cb_is_picture_selected);
                pictureHolder.thumbnail = imageView;
                pictureHolder.checkBox = checkBox;
                convertView.setTag(pictureHolder);
            } else {
                pictureHolder = (PictureHolder) convertView.getTag();
            }
            ImageItem item = geItem(position);
            imageLoader.load(item.sourcePath)
                    .resize(screenWidth/3 - 1, screenWidth/3)
                    .centerCrop()
                    .into(pictureHolder.thumbnail);
            // The checkbox is set on every bind because recycled views keep the previous item's
            // state.
            if(item.selected){
                pictureHolder.checkBox.setChecked(true);
            }else {
                pictureHolder.checkBox.setChecked(false);
            }
            return convertView;
        }
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The loader returns 1 when the limit is reached and 2 when the selection changed; any
            // other value does nothing.
            int ret = pictureLoader.toggle(selectedPictures.get(position).sourcePath);
            if(ret == 1){
                Toast.makeText(SelectPictureActivity.this, "最多选择" + pictureLoader.getMaxConcurrent() + "张图片", Toast.LENGTH_SHORT).show();
            }else if(ret == 2) {
                adapter.notifyDataSetChanged();
                updateFinishButton();
            }
        }
    }

    private void updateFinishButton(){
        // Shows the selected count against the limit, for example (1/1).
        finishButton.setText("完成(" + pictureLoader.getRunningCount() + "/" + pictureLoader.getMaxConcurrent() + ")");
    }

    private class PictureHolder {
        ImageView thumbnail;
        CheckBox checkBox;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_finish:
                finishSelection();
                break;
        }
    }

    private void finishSelection(){
        // Exactly one pick is required; none or more than one shows a toast and keeps the activity
        // open.
        if(pictureLoader.getRunningCount() == 0){
            Toast.makeText(SelectPictureActivity.this, "你还一张图片都没选呢", Toast.LENGTH_SHORT).show();
        }else if(pictureLoader.getRunningCount() > 1){
            Toast.makeText(SelectPictureActivity.this, "最多只能选择一张图片", Toast.LENGTH_SHORT).show();
        }else {
            Intent intent = new Intent();
            // The receiver reads this back with getSerializableExtra and casts it to
            // ArrayList<ImageItem>.
            intent.putExtra("image_list", pictureLoader.getActivePictures());
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
