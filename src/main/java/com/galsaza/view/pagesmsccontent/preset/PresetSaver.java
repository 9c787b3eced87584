/*
 * Lets the user store shared content in one slot of a preset list, picked from a popup. Each of
 * the three entry points builds the popup with a selection listener, then calls loadPresetList,
 * which shows a wait indicator, posts HideLoadingTask as a 10 second timeout and requests the
 * slots. PresetSaverCallback clears pending posts and posts ShowPopupTask to show the slots. On a
 * pick, the listener renews the name suffix, rejects a name held by another slot, overwrites the
 * chosen slot in place and sends the preset command. The result either refreshes that popup row or
 * blanks it; info, popup and handler are shared with the helper classes.
 */
package com.galsaza.view.pagesmsccontent.preset;

import android.content.res.Resources;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.PopupWindow;

import com.galsaza.Creative.R;
import com.galsaza.adapter.PresetListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ShareInfo;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.DlnaCallback;
import com.galsaza.view.dialog.DisplayTextUtils;
import com.galsaza.view.pagesmsccontent.FragmentUtils;
import com.galsaza.view.pagesmsccontent.PresetPageSimpleFragment;

import org.teleal.cling.support.c.a.c.PresetSlot;

import java.util.List;
import java.util.Map;

public class PresetSaver extends PresetPageSimpleFragment
{
    /**
     * Taken once in the constructor from the application object and used only to look up message
     * strings.
     */
    private Resources resources = null;
    /**
     * Created anew by each entry point before loadPresetList runs; ShowPopupTask shows it and the
     * selection callbacks update its rows.
     */
    DisplayTextUtils popup;
    /**
     * Result of ShareInfo.unify on the incoming data, null until an entry point runs; read by
     * every listener and callback here and by the three helper classes.
     */
    ShareInfo info = null;
    /**
     * The no-argument Handler constructor binds it to the looper of the thread that builds this
     * fragment; it carries the load timeout, the popup display and, in replacePreset, the row
     * updates.
     */
    Handler handler = new Handler();

    /**
     * Resources are fetched at construction, so WAApplication.instance must already be set when
     * this fragment is created.
     */
    public PresetSaver() {  resources = WAApplication.instance.getResources();
    }

    @Override
    public void addPreset (ShareInfo shareInfo)
    {
        // A null result from unify ends the call with no popup and no request.
        this.info = ShareInfo.unify(shareInfo);
        if (this.info != null)
        {
            this.popup = new DisplayTextUtils(this.info.activity);
            this.popup.setTitle(this.info.title);
            this.popup.setOnItemSelectListener(new PresetListAdapter.OnItemSelectListener()
            {
                @Override
                public void onItemSelected(int position, List<PresetSlot> items)
                {
                    // Runs on every pick, so the name checked and sent below is the renewed one,
                    // and info.name stays changed even when the pick is then rejected.
                    PresetSaver.this.renewNameSuffix();
                    // Rejects a name held by a different slot but allows rewriting the slot that
                    // already holds it: with slot names A and B and info.name B, picking row 0
                    // stops with preset_exists, while picking row 1 goes on.
                    for (int n=0; n<items.size(); n++) {
                        String s = PresetSaver.this.info.name;
                        if (s.equals(items.get(n).name)) {
                            if (!s.equals(items.get(position).name)) {
                                WAApplication.instance.showMessage(PresetSaver.this.info.activity, true, PresetSaver.this.resources.getString(R.string.preset_exists));
                                return;
                            }}}

                    // This path sets resourceTag but not resourceKey, and sends extraInfo with the command.
                    org.teleal.cling.support.c.a.e.PresetResource resource = new org.teleal.cling.support.c.a.e.PresetResource(PresetSaver.this.info.name, PresetSaver.this.info.source, PresetSaver.this.info.mediaType);

                    resource.resourceTag = PresetSaver.this.info.resourceTag;
                    resource.putMetadata(PresetSaver.this.info.metaKey, PresetSaver.this.info.metaValue);
                    // Kept before the slot is overwritten; the success callback hands them to the
                    // popup through setPresetInfo.
                    final String oldName = items.get(position).name;
                    final String oldUrl = items.get(position).url;
                    // Must be decided before the next lines overwrite sourceName and name on this slot.
                    if (org.teleal.cling.support.c.a.f.SourceTypes.isServiceList(items.get(position).sourceName)) {
                        resource.setPreviousName("");
                    } else {
                        resource.setPreviousName(oldName);}

                    // The slot is changed in place before the command goes out, so the list passed
                    // to the send already holds the new values.
                    items.get(position).name = PresetSaver.this.info.name;
                    items.get(position).sourceName = PresetSaver.this.info.source;
                    items.get(position).url = PresetSaver.this.info.url;
                    items.get(position).playable = PresetSaver.this.info.enabled;
                    items.get(position).detail = PresetSaver.this.info.presetDetail;
                    PresetSaver.this.showLoadingDialog();

                    // The slot number sent is position + 1, so the first row (position 0) goes out
                    // as 1; the callbacks act on the same position and items from this pick.
                    PresetSaver.this.sendPresetCommandWithInfo(resource, PresetSaver.this.info.albumList, items, position+1, new DlnaCallback()
                    {
                        @Override
                        public void onResult(Map result)
                        {
                            // Updates the popup directly from the callback, unlike replacePreset,
                            // which posts these updates through handler.
                            WAApplication.instance.showProgress(PresetSaver.this.info.activity, false, null);
                            WAApplication.instance.showMessage(PresetSaver.this.info.activity, true, PresetSaver.this.resources.getString(R.string.preset_ok));
                            PresetSaver.this.popup.setPresetInfo(oldName, oldUrl);
                            PresetSaver.this.popup.updateItem(items.get(position));
                        }
                        @Override
                        public void onError(Throwable error)
                        {
                            WAApplication.instance.showProgress(PresetSaver.this.info.activity, false, null);
                            WAApplication.instance.showMessage(PresetSaver.this.info.activity, true, PresetSaver.this.resources.getString(R.string.preset_failed));
                            // Blanks name, url, source and playable so the row reads as empty
                            // again; detail keeps the value just written.
                            items.get(position).name = "";
                            items.get(position).url = "";
                            items.get(position).sourceName = "";
                            items.get(position).playable = false;
                            PresetSaver.this.popup.replaceItemAt(items.get(position), position);
                        }
                    });
                }
            });
            // Called only after the listener is attached, since loadPresetList needs popup and
            // info to be set already.
            loadPresetList();
        }
    }

    /**
     * Same flow as addPreset, but sets neither resourceKey nor resourceTag, and hands popup updates to handler.
     */
    @Override
    public void replacePreset(ShareInfo shareInfo)
    {
        this.info = ShareInfo.unify(shareInfo);
        if (this.info != null)
        {
            this.popup = new DisplayTextUtils(this.info.activity);
            // Passes the whole info to the popup instead of only the title, as the other two entry
            // points do.
            this.popup.setShareInfo(this.info);
            this.popup.setOnItemSelectListener(new PresetListAdapter.OnItemSelectListener()
            {
                @Override
                public void onItemSelected(final int position, final List<PresetSlot> items)
                {
                    PresetSaver.this.renewNameSuffix();
                    // Same duplicate-name rule as addPreset: only the slot already holding the
                    // name may receive it again.
                    for (int n=0; n<items.size(); n++) {
                        String s = PresetSaver.this.info.name;
                        if (s.equals(items.get(n).name)) {
                            if (!s.equals(items.get(position).name)) {
                                WAApplication.instance.showMessage(PresetSaver.this.info.activity, true, PresetSaver.this.resources.getString(R.string.preset_exists));
                                return;
                            }}
                    }
                    org.teleal.cling.support.c.a.e.PresetResource resource = new org.teleal.cling.support.c.a.e.PresetResource(PresetSaver.this.info.name, PresetSaver.this.info.source, PresetSaver.this.info.mediaType);
                    resource.putMetadata(PresetSaver.this.info.metaKey, PresetSaver.this.info.metaValue);

                    final String oldName = items.get(position).name;
                    final String oldUrl = items.get(position).url;
                    if (org.teleal.cling.support.c.a.f.SourceTypes.isServiceList(items.get(position).sourceName)) {
                        resource.setPreviousName("");
                    } else
                        resource.setPreviousName(oldName);

                    items.get(position).name = PresetSaver.this.info.name;
                    items.get(position).sourceName = PresetSaver.this.info.source;
                    items.get(position).url = PresetSaver.this.info.url;
                    items.get(position).playable = PresetSaver.this.info.enabled;
                    items.get(position).detail = PresetSaver.this.info.presetDetail;
                    PresetSaver.this.showLoadingDialog();
                    // Sends the slot list and slot number position + 1 straight through
                    // PlaybackService.
                    PlaybackService.sendPresetCommand(items, position+1, new DlnaCallback()
                    {
                        @Override
                        public void onResult(Map result)
                        {
                            WAApplication.instance.showProgress(PresetSaver.this.info.activity, false, null);
                            WAApplication.instance.showMessage(PresetSaver.this.info.activity, true, PresetSaver.this.resources.getString(R.string.preset_ok));
                            // With a null handler the popup refresh is skipped, though the success
                            // message has already been shown.
                            if (PresetSaver.this.handler == null) {
                                return;
                            }
                            // Posting makes the popup update run on the handler's looper thread,
                            // whichever thread delivers this callback.
                            PresetSaver.this.handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    PresetSaver.this.popup.setPresetInfo(oldName, oldUrl);
                                    PresetSaver.this.popup.updateItem(items.get(position));
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable error)
                        {
                            WAApplication.instance.showProgress(PresetSaver.this.info.activity, false, null);
                            WAApplication.instance.showMessage(PresetSaver.this.info.activity, true, PresetSaver.this.resources.getString(R.string.preset_failed));
                            // If handler is null the list entry keeps the values that failed to
                            // send.
                            if (PresetSaver.this.handler == null) {
                                return;
                            }
                            // Fields are cleared before the post, so the list is already blank
                            // when the posted replaceItemAt runs.
                            items.get(position).name = "";
                            items.get(position).url = "";
                            items.get(position).sourceName = "";
                            items.get(position).playable = false;
                            PresetSaver.this.handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    PresetSaver.this.popup.replaceItemAt(items.get(position), position);
                                }
                            });
                        }
                    });
                }
            });
            loadPresetList();
        }
    }

    /**
     * Same flow as addPreset, but also sets resourceKey on the resource and writes tag into the slot.
     */
    @Override
    public void savePreset(ShareInfo shareInfo)
    {
        this.info = ShareInfo.unify(shareInfo);
        if (this.info != null)
        {
            // Compares the raw shareInfo's source, not the unified info, and for that one source
            // value also passes the source to the popup constructor.
            if (shareInfo.source.equals("Rhapsody")) {
                this.popup = new DisplayTextUtils(this.info.activity, shareInfo.source);
            } else
                this.popup = new DisplayTextUtils(this.info.activity);

            this.popup.setTitle(this.info.title);
            this.popup.setOnItemSelectListener(new PresetListAdapter.OnItemSelectListener()
            {
                @Override
                public void onItemSelected(int position, List<PresetSlot> items)
                {
                    PresetSaver.this.renewNameSuffix();
                    for (int n=0; n<items.size(); n++) {
                        String s = PresetSaver.this.info.name;
                        if (s.equals(items.get(n).name)) {
                            if (!s.equals(items.get(position).name)) {
                                WAApplication.instance.showMessage(PresetSaver.this.info.activity, true, PresetSaver.this.resources.getString(R.string.preset_exists));
                                return;
                            }}
                    }
                    org.teleal.cling.support.c.a.e.PresetResource resource = new org.teleal.cling.support.c.a.e.PresetResource(PresetSaver.this.info.name, PresetSaver.this.info.source, PresetSaver.this.info.mediaType);
                    resource.resourceKey = PresetSaver.this.info.resourceKey;
                    resource.resourceTag = PresetSaver.this.info.resourceTag;
                    resource.putMetadata(PresetSaver.this.info.metaKey, PresetSaver.this.info.metaValue);

                    final String oldName = items.get(position).name;
                    final String oldUrl = items.get(position).url;
                    if (org.teleal.cling.support.c.a.f.SourceTypes.isServiceList(items.get(position).sourceName)) {
                        resource.setPreviousName("");
                    } else
                        resource.setPreviousName(oldName);

                    // Of the three paths, only this one writes tag, and onError below does not
                    // clear it.
                    items.get(position).tag = PresetSaver.this.info.presetTag;
                    items.get(position).name = PresetSaver.this.info.name;
                    items.get(position).sourceName = PresetSaver.this.info.source;
                    items.get(position).url = PresetSaver.this.info.url;
                    items.get(position).playable = PresetSaver.this.info.enabled;
                    items.get(position).detail = PresetSaver.this.info.presetDetail;
                    PresetSaver.this.showLoadingDialog();
                    // Goes through the fragment's own sendPresetCommand with the resource but
                    // without an album list, unlike addPreset.
                    PresetSaver.this.sendPresetCommand(resource, items, position+1, new DlnaCallback()
                    {
                        @Override
                        public void onResult(Map result)
                        {
                            WAApplication.instance.showProgress(PresetSaver.this.info.activity, false, null);
                            WAApplication.instance.showMessage(PresetSaver.this.info.activity, true, PresetSaver.this.resources.getString(R.string.preset_ok));
                            PresetSaver.this.popup.setPresetInfo(oldName, oldUrl);
                            PresetSaver.this.popup.updateItem(items.get(position));
                        }

                        @Override
                        public void onError(Throwable error) {
                            WAApplication.instance.showProgress(PresetSaver.this.info.activity, false, null);
                            WAApplication.instance.showMessage(PresetSaver.this.info.activity, true, PresetSaver.this.resources.getString(R.string.preset_failed));
                            // Same blanking as addPreset; tag and detail keep the values just
                            // written.
                            items.get(position).name = "";
                            items.get(position).url = "";
                            items.get(position).sourceName = "";
                            items.get(position).playable = false;
                            PresetSaver.this.popup.replaceItemAt(items.get(position), position);
                        }
                    });
                }
            });
            loadPresetList();
        }
    }

    /**
     * Refreshes the suffix on info.name. A name with exactly one separator and a trailing part
     * that passes the test below becomes parts[0] followed by ShareInfo.newSuffix(). Otherwise, if
     * the source is non-empty and not one of the two excluded values, a name lacking '-' or ':'
     * gets newSuffix() appended, and a name that has both is left alone.
     */
    private void renewNameSuffix()
    {
        if (!TextUtils.isEmpty(this.info.name))
        {
            // split takes a regular expression, but these three characters have no special meaning
            // there, so the match is literal. Trailing empty strings are dropped, so a name ending
            // in the separator yields one part and goes to the second branch, as does a name with
            // two separators, which yields three.
            String[] parts = this.info.name.split("_#~");
            if (parts.length == 2)
            {
                // A trailing part of exactly 19 characters holding both '-' and ':' passes; with
                // two parts that fail this test the name is kept as is and the second branch is
                // not tried.
                if ((parts[1].length() == 19) && (parts[1].indexOf("-") != -1) && (parts[1].indexOf(":") != -1))
                    this.info.name = (parts[0] + ShareInfo.newSuffix());
            } else if (!TextUtils.isEmpty(this.info.source))
            {
                // Names from the two excluded sources never get a suffix from this branch.
                if ((!this.info.source.equals("Pandora")) && (!this.info.source.equals("Douban")))
                {
                    // Example: Jazz has no '-', so it becomes Jazz followed by newSuffix(); a-b:c
                    // has both characters and is kept.
                    boolean missingDash = this.info.name.indexOf("-") == -1;
                    if ((missingDash) || (this.info.name.indexOf(":") == -1))
                        this.info.name = (this.info.name + ShareInfo.newSuffix());
                }
            }
        }
    }

    /**
     * Requires info and popup to be set, as each entry point does just before calling it.
     */
    void loadPresetList() {
        WAApplication.instance.showProgress(this.info.activity, true, this.resources.getString(R.string.pleasewait));
        // HideLoadingTask hides the indicator after 10000 ms unless PresetSaverCallback removes it
        // first when the request answers and handler is non-null.
        this.handler.postDelayed(HideLoadingTask.create(this), 10000L);
        // The callback posts ShowPopupTask, which shows the popup and fills it with the returned
        // slots.
        PlaybackService.requestPlaylist(new PresetSaverCallback(this));

        // Dismissing the popup, by any route, detaches the host activity through FragmentUtils.
        this.popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                FragmentUtils.detachActivity(PresetSaver.this.getHostActivity());
            }
        });
    }
}
