/*
 * Shows a grid of eight filter names and returns the one the user taps to the caller. The label of
 * the tapped item goes in the filterName extra with result code 10014, and the screen then closes.
 * The back button closes the screen without setting a result here. The path from the filePath
 * extra is kept in filename.
 */
package com.evtenor.app.camorama.screenshoot;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.evtenor.app.camorama.R;
import com.evtenor.app.camorama.general.BaseActivity;
import com.evtenor.app.camorama.general.Title;
import com.evtenor.app.camorama.general.Utils;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import java.util.ArrayList;
import java.util.List;

public class PictureShareEditActivity extends BaseActivity {
    private Title mTitle;
    public String filename;
    private PictureShareGridAdapter adapter;
    private GridView mGridView;
    private GPUImageFilter mFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picture_share_activity);
        Utils.setColor(this, R.color.red);

        filename = getIntent().getStringExtra("filePath");
        mTitle = (Title) findViewById(R.id.title_layout);
        mTitle.setTitleName(getString(R.string.title_mobile_screenshoot));
        mTitle.setBackOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mGridView = (GridView) findViewById(R.id.layout_img_gridview);
        // The order here sets the grid positions that onItemClick indexes, and the labels come
        // from string resources.
        final List<String> editTypeData = new ArrayList<String>();
        editTypeData.add(getString(R.string.original));
        editTypeData.add(getString(R.string.fleeting_time));
        editTypeData.add(getString(R.string.retro));
        editTypeData.add(getString(R.string.classical));
        editTypeData.add(getString(R.string.cold));
        editTypeData.add(getString(R.string.black_white));
        editTypeData.add(getString(R.string.sketch));
        editTypeData.add(getString(R.string.passion));
        adapter=new PictureShareGridAdapter(PictureShareEditActivity.this);
        adapter.setData(editTypeData);
        mGridView.setAdapter(adapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent=new Intent();
                // The returned value is the localized label, not a position, so the caller has to
                // match it against the same strings.
                intent.putExtra("filterName",editTypeData.get(position));
                setResult(10014,intent);
                finish();
            }
        });//点击事件落实
    }

}
