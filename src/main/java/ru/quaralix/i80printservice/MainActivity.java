/*
 * Starts the print service when the activity is created and wires a test button that broadcasts
 * the service's TEST action twice with different print_string values; finish() is called at the
 * end of onCreate.
 */
package ru.quaralix.i80printservice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class MainActivity extends AppCompatActivity {
    private Button btnTest_;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  setContentView(R.layout.activity_main);
        btnTest_ = (Button)findViewById(R.id.btnTest);

        Intent serviceIntent = new Intent(this, PrintService.class);
        startService(serviceIntent);

        btnTest_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both broadcasts reuse this Intent; the second putExtra replaces the print_string
                // value under the same key before the second send.
                Intent intent = new Intent();
                intent.setAction("ru.quaralix.i80.action.TEST");
                intent.putExtra("print_string","\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0410\u0411");
                sendBroadcast(intent);

                intent.putExtra("print_string","\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0430\u0431");
                sendBroadcast(intent);
            }
        });
        finish();
    }
}
