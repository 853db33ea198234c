package com.baidu.idl.face.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Stand-in for the face SDK example module's liveness screen. The stand-in SDK accepts no licence,
 * so the check never passes: the screen answers at once with ifok false.
 */
public class FaceLivenessExpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra("ifok", false));
        finish();
    }
}
