package com.belrazo.binder.ui.webnote;

import com.belrazo.binder.ui.common.MXStackActivity;

/**
 * Host of the web note editor (WEditorFragment, passed as the primary fragment like any stack
 * screen); registered as panel 10 of ActivityNavigator.
 */
public class WebNoteActivity extends MXStackActivity {
}
