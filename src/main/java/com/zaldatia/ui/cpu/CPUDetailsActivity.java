/*
 * Shows the cpu_details layout and adds no behaviour of its own.
 */
package com.zaldatia.ui.cpu;

import android.app.Activity;
import android.os.Bundle;

import com.zaldatia.R;

public class CPUDetailsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cpu_details);

    }
}
