package local.dmc3.runtimeprobe;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host on these machines, with the stand-ins, and prints
 * what the launcher shows. Run it with the README's start command; the normal test run leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {
    @Test
    public void start() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        print(launcher.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            String state = view instanceof CompoundButton
                    ? (((CompoundButton) view).isChecked() ? " [on]" : " [off]") : "";
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText() + state);
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
