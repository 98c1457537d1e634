/*
 * Finds a bound tag by the MAC in the "mac" extra and offers two actions, both of which save the
 * bound lists through MainActivity.saveLists and close the screen: storing the edited nickname, or
 * unbinding the tag and returning RESULT_UNBOUND to the caller.
 */
package com.ixrenex.finder;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.ixrenex.finder.minewTag.MinewTag;
import com.ixrenex.finder.minewTag.MinewTagManager;
import com.melrelix.device.enums.ValueIndex;

/**
 * Renames or unbinds the tag whose MAC comes in the "mac" extra. Unbinding returns result code 5,
 * which closes the detail screen too.
 */
public class MoreActivity extends AppCompatActivity {
    static final int RESULT_UNBOUND = 5;

    private MinewTag mMinewTag;
    private EditText mEtNickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        String mac = getIntent().getStringExtra("mac");
        // The loop does not stop at a match, so if two bound tags shared a MAC, the last one would
        // be the one edited.
        for (MinewTag tag : MinewTagManager.bindTags) {
            if (mac.equals(tag.mMinewDevice.getValue(ValueIndex.ValueIndex_MacAddress).getStringValue())) {
                mMinewTag = tag;
            }
        }
        mEtNickname = findViewById(R.id.et_nickname);
        mEtNickname.setText(mMinewTag.getNickname());

        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMinewTag.setNickname(mEtNickname.getText().toString());
                // Saved right after the rename so the nickname survives a restart, since
                // restoreTags reads only the stored lists.
                MainActivity.saveLists(MoreActivity.this);
                finish();
            }
        });
        findViewById(R.id.btn_unbind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MinewTagManager.getInstance(MoreActivity.this).unbindDevice(mMinewTag);
                MainActivity.saveLists(MoreActivity.this);
                // The result must be set before finish to reach the caller; the rename path sets
                // no result.
                setResult(RESULT_UNBOUND);
                finish();
            }
        });
    }
}
