/*
 * Callback that receives the LanguageInfo a caller produces as a result.
 */
package com.galsaza.view.dialog;

import com.galsaza.model.language.LanguageInfo;

public interface ResultCallback
{
    void onResult(LanguageInfo languageInfo);
}
