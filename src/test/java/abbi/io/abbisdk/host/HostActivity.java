/*
 * Builds the host's single screen in code, with no layout resource: a vertical LinearLayout
 * holding a title, a button and a text input, each given a fixed framework id so that lookups by
 * id find the same widgets on every run.
 */
package abbi.io.abbisdk.host;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The example host's screen: a title, a button and an input, with ids the walkthrough targets.
 */
public class HostActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // an app's screens have an AppCompat theme, which the SDK's AppCompat widgets need
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
        // The theme is applied before super.onCreate and before any view below is built, so every
        // widget here is created under it.
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setId(android.R.id.title);
        title.setText("Welcome");
        Button button = new Button(this);
        button.setId(android.R.id.button1);
        button.setText("Continue");
        EditText input = new EditText(this);
        input.setId(android.R.id.edit);
        root.addView(title);
        root.addView(button);
        root.addView(input);
        setContentView(root);
    }
}
