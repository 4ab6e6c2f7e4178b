package de.dalvetro.umkreissuche.android;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import de.dalvetro.umkreissuche.android.activities.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The start command (./start): launches the app under Robolectric, its host here, and prints what
 * its first screen shows. The backend stand-in runs apart on port 8089.
 */
public class Start extends AppTestCase {

	@Test
	public void start() {
		startApp();
		System.out.println("Titel: " + titleBar());
		List<String> labels = tabLabels(main);
		for (int i = 0; i < labels.size(); i++) {
			System.out.println("Reiter: " + labels.get(i) + (i == main.getTabHost().getCurrentTab() ? " (gewählt)" : ""));
		}
		settingRows(screen()).forEach((setting, value) -> System.out.println(setting + ": " + value));
	}

	static List<String> tabLabels(MainActivity main) {
		TabWidget tabs = main.getTabWidget();
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			labels.add(((TextView) tabs.getChildTabViewAt(i).findViewById(R.id.tabLabel)).getText().toString());
		}
		return labels;
	}

	/** Each setting row of a search screen: its caption and the value it shows. */
	static Map<String, String> settingRows(Activity screen) {
		Map<String, String> rows = new LinkedHashMap<>();
		collect(screen.getWindow().getDecorView(), rows);
		return rows;
	}

	private static void collect(View view, Map<String, String> rows) {
		TextView setting = view.findViewById(R.id.setting);
		if (view instanceof ViewGroup && setting != null && setting.getParent() == view) {
			rows.put(setting.getText().toString(), ((TextView) view.findViewById(R.id.setting_value)).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), rows);
			}
		}
	}
}
