/*
 * Hosts a frame-editing view in a fragment and turns its touch events into changes on the
 * application-wide frame instance and media cache. onCreateView inflates the layout, binds the
 * view to the current frame instance and registers this fragment as the view's event listener. A
 * tap sets the selected index, a long press focuses a placeholder as the drag source, and a drop
 * swaps media between the dragged and target placeholders. Each change is reported to the host
 * activity through Callbacks, and the view is then redrawn.
 */
package com.cyrotro.picplaypost.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.mixcord.picplaypost.china.R;

import com.cyrotro.picplaypost.bo.PPPPlaceholderInstance;
import com.cyrotro.picplaypost.bo.PlaceholderMedia;
import com.cyrotro.picplaypost.manager.ApplicationState;
import com.cyrotro.picplaypost.ui.MainActivity;
import com.cyrotro.picplaypost.ui.controls.FrameEditView;
import com.cyrotro.picplaypost.utils.MediaScanner;
import com.cyrotro.picplaypost.utils.UIUtils;

public class FrameEditFragment extends Fragment implements FrameEditView.FrameEventsListener {

    MediaScanner mediaScanner;
    private FrameEditView frameEditView;
    /**
     * Holds -1 when nothing is selected; onPlaceholderTap sets it and clearSelection resets it.
     */
    private int selectedPlaceholder = -1;
    private Callbacks callbacks;
    /**
     * No-op callbacks installed on detach, so events after that point do nothing instead of
     * reaching the old activity.
     */
    private Callbacks emptyCallbacks = new Callbacks() {
         public void onPlaceholderSelected() {}

        @Override
        public void onEditingDone() {

        }

        @Override
        public void onSelectionCleared() {

        }

        @Override
        public void onPlaceholderClicked() {

        }
    };
    public FrameEditFragment() {
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * The host activity must implement this, since onAttach throws a ClassCastException otherwise.
     */
    public interface Callbacks {
        void onPlaceholderClicked();
        void onPlaceholderSelected();
        void onEditingDone();
        void onSelectionCleared();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_frame_edit, container, false);
        ApplicationState applicationState = (ApplicationState) this.getActivity().getApplicationContext();
        frameEditView = (FrameEditView) rootView.findViewById(R.id.fev_frame_edit);
        // Without a frame instance the activity is finished and MainActivity is started again with
        // the splash flag set, but the method still binds and returns the view.
        if (applicationState.getFrameInstance() == null) {
            UIUtils.showSplash = true;
            this.getActivity().finish();
            this.getActivity().startActivity(new Intent(this.getActivity(), MainActivity.class));
        }
        frameEditView.setFrameInstance(applicationState.getFrameInstance());
        attachListener();
        return rootView;
    }

    public FrameEditView getFrameEditView() {
        return frameEditView;
    }

    public void invalidateView() {
        frameEditView.invalidate();
    }
    public void resetPlaceholders() {
        frameEditView.reset();
    }
    public int getFirstWidth() {
        return frameEditView.getvFirstWidth();
    }
    public int getFirstHeight() {
        return frameEditView.getvFirstHeight();
    }
    private void attachListener() {
        frameEditView.setFrameEventsListener(this);
    }

    @Override
    public void onPlaceholderDoubleTap(int i) {

    }

    @Override
    public void onPlaceholderEdit(int index) {
        Log.d("PPP-FrameEditFragment", "Clicked placeholder: " + index);
        if (callbacks != null) {
            callbacks.onPlaceholderClicked();
        }
        frameEditView.invalidate();
    }

    @Override
    public void onPlaceholderTap(int i) {
        Log.d("PPP-FrameEditFragment", "Clicked placeholder: " + i);
        // The index is stored locally and on the frame instance before the host is notified, so
        // the host already sees the new selection when it reacts.
        selectedPlaceholder = i;
        ApplicationState application = (ApplicationState) this.getActivity().getApplicationContext();
        application.getFrameInstance().setSelectedIndex(i);
        // A negative index is reported as a cleared selection; any other index is reported as a
        // selection.
        if (selectedPlaceholder < 0) {
            if (callbacks != null) {
                callbacks.onSelectionCleared();
            }
        } else {
             if (callbacks != null) {
                callbacks.onPlaceholderSelected();
            }
         }
        frameEditView.invalidate();
    }

    @Override
    public boolean onPlaceholderLongPress(int i) {
        // Returns true only for a non-negative index, meaning a drag has started. The pressed
        // placeholder becomes focused, the selection is cleared and the host is told so.
        boolean isDrag = false;
        Log.d("PPP-FrameEditFragment", "Drag placeholder: " + i);
        if (i < 0) {
            return false;
        }
        ApplicationState application = (ApplicationState) this.getActivity().getApplicationContext();
        application.getFrameInstance().setFocusedIndex(i);
        application.getFrameInstance().setSelectedIndex(-1);
        isDrag = true;
        if (callbacks != null) {
            callbacks.onSelectionCleared();
        }
        frameEditView.invalidate();
        return isDrag;
    }

    @Override
    public void onPlaceholderSelected(int index) {
        Log.d("PPP-FrameEditFragment", "Drop placeholder: " + index);
        ApplicationState application = (ApplicationState) this.getActivity().getApplicationContext();
        // A negative index or a drop onto the dragged placeholder itself just clears the focus,
        // with no swap, no callback and no redraw.
        if (index < 0 || application.getFrameInstance().getFocusedPlaceholder().getIndex() == index) {
            application.getFrameInstance().setFocusedIndex(-1);
            return;
        }
        // Swap the media (and their cache positions) of the dragged and the target placeholder
        PPPPlaceholderInstance phSwap = application.getFrameInstance().getFocusedPlaceholder();
        PPPPlaceholderInstance phInstance = application.getFrameInstance().getPlaceholder(index);
        // Example: the source media's cache index is 2 and the target's is 0. The target media
        // gets 2 and the source media gets 0, and then the media objects are exchanged. The target
        // placeholder ends up holding the source media with index 0, which matches its own
        // position.
        int toPosition = phInstance.getMedia().getCacheItem().getPlaceholderIndex();
        int fromPosition = phSwap.getMedia().getCacheItem().getPlaceholderIndex();
        phInstance.getMedia().getCacheItem().setPlaceholderIndex(fromPosition);
        phSwap.getMedia().getCacheItem().setPlaceholderIndex(toPosition);
        PlaceholderMedia media = phInstance.getMedia();
        phInstance.setMedia(phSwap.getMedia());
        phSwap.setMedia(media);
        // Reindexes the cache and saves it through the activity, so the new order is stored as
        // well as applied in memory.
        application.getMediaCache().reindexItems();
        application.getMediaCache().saveToPrefs(getActivity());
        // Focus and selection are both reset, so a finished drag leaves nothing highlighted.
        application.getFrameInstance().setFocusedIndex(-1);
        application.getFrameInstance().setSelectedIndex(-1);
        if (callbacks != null) {
            callbacks.onSelectionCleared();
        }
          frameEditView.invalidate();
    }

    @Override
    public void onBeforeDraw() {
        if (callbacks != null) {
            callbacks.onEditingDone();
        }
    }

    /**
     * Unlike a tap, this does not notify the host. The null check lets it run after the view
     * reference has been dropped.
     */
    public void clearSelection() {
        selectedPlaceholder = -1;
        ApplicationState application = (ApplicationState) this.getActivity().getApplicationContext();
        application.getFrameInstance().setSelectedIndex(-1);
        if (frameEditView != null) {
            frameEditView.invalidate();
        }
    }
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof Callbacks)) {
            throw new ClassCastException(
                    "Activity must implement fragment's callbacks.");
        }
        callbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (frameEditView != null) {
            frameEditView.setFrameEventsListener(null);
        }
        callbacks = emptyCallbacks;
        frameEditView = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (frameEditView != null) {
            frameEditView.setFrameEventsListener(null);
        }
        frameEditView = null;
        mediaScanner = null;
    }

}
