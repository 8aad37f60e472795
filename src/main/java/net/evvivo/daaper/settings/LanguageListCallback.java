/*
 * Single-method callback that receives a list of language strings.
 */
package net.evvivo.daaper.settings;

import java.util.List;

public interface LanguageListCallback {
    void onLanguagesReceived(List<String> list);
}
