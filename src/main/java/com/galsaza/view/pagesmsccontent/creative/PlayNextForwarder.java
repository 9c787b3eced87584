/*
 * Made by CreativeController.showOptions for the play-next item. create stores the controller, one
 * track and the dialog showing it. onOptionSelected hands them, with the chosen position, to
 * CreativeController.playNext, which dismisses the dialog and queues the track.
 */
package com.galsaza.view.pagesmsccontent.creative;

import com.galsaza.model.AlbumInfo;

/**
 * Binds one track and its OptionsDialog, so the chosen position reaches CreativeController
 * together with both.
 */
final class PlayNextForwarder implements OptionsDialog.OptionListener {
    private final CreativeController owner;
    private final AlbumInfo track;
    private final OptionsDialog options;

    private PlayNextForwarder(CreativeController owner, AlbumInfo track, OptionsDialog options) {
        this.owner = owner;
        this.track = track;
        this.options = options;
    }

    public static OptionsDialog.OptionListener create(CreativeController owner, AlbumInfo track, OptionsDialog options) {
        return new PlayNextForwarder(owner, track, options);
    }

    @Override
    public void onOptionSelected(int position) {
        CreativeController.playNext(owner, track, options, position);
    }
}
