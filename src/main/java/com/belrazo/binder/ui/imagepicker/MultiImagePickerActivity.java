package com.belrazo.binder.ui.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The image picker ActivityNavigator registers as panel 6: it lets the user pick several images
 * with the system picker and hands the picked uris back to the caller (RESULT_OK with the
 * picker's data; RESULT_CANCELED when nothing was picked).
 */
public class MultiImagePickerActivity extends Activity {
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK) {
            setResult(resultCode, data);
            finish();
        }
    }
}
