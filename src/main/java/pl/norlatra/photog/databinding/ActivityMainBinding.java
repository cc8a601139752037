/*
 * Inflates the main screen layout and binds each of its id-bearing child views into a typed final
 * field, so callers reach views through fields instead of repeated id lookups. Control runs from
 * the one-argument inflate to the three-argument inflate, then to bind, and finally to the private
 * constructor. bind looks up every id in a fixed order. The first id it cannot find ends the
 * lookups and raises a NullPointerException that names that resource. A binding exists only when
 * all 37 child views were found and the root is a ConstraintLayout.
 */
package pl.norlatra.photog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import pl.norlatra.photog.R;
import pl.norlatra.photog.ui.GridOverlayView;
import pl.norlatra.photog.ui.HistogramView;
import pl.norlatra.photog.ui.RingDialView;
import pl.norlatra.photog.ui.VerticalStepSlider;
import pl.norlatra.photog.ui.ViewfinderView;

/**
 * Instances come only from bind, because the constructor is private; each field is final and is
 * set once, so a binding always points at the same view objects it was built with.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, unlike the child views, which are public fields.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final FrameLayout adContainer;

    @NonNull
    public final MaterialButton autoButton;

    @NonNull
    public final MaterialButton btnAspect;

    @NonNull
    public final MaterialButton btnFlash;

    @NonNull
    public final ImageView btnGrid;

    @NonNull
    public final ImageView btnSettings;

    @NonNull
    public final ImageView btnSurface;

    @NonNull
    public final ImageView btnSwitchCamera;

    @NonNull
    public final MaterialButton btnTimer;

    @NonNull
    public final ImageView captureButton;

    @NonNull
    public final ImageView coffeeButton;

    @NonNull
    public final FrameLayout compatContainer;

    @NonNull
    public final ImageView editButton;

    @NonNull
    public final LinearLayout editorPanel;

    @NonNull
    public final VerticalStepSlider editorSlider;

    @NonNull
    public final TextView editorTitle;

    @NonNull
    public final TextView editorValue;

    /**
     * Declared as a plain View, so any view class under this id passes the lookup, and callers get
     * only View methods unless they cast.
     */
    @NonNull
    public final View focusReticle;

    @NonNull
    public final GridOverlayView gridOverlay;

    @NonNull
    public final HistogramView histogramView;

    @NonNull
    public final MaterialButton languageButton;

    @NonNull
    public final TextView modePhoto;

    @NonNull
    public final LinearLayout modeStrip;

    @NonNull
    public final TextView modeVideo;

    @NonNull
    public final MaterialButton permissionButton;

    @NonNull
    public final MaterialCardView permissionCard;

    @NonNull
    public final TextView permissionText;

    @NonNull
    public final LinearLayout railList;

    @NonNull
    public final TextView recordTimer;

    @NonNull
    public final RingDialView ringDial;

    @NonNull
    public final LinearLayout ringGlyphs;

    @NonNull
    public final TextView ringValue;

    @NonNull
    public final ImageView shotBg;

    @NonNull
    public final LinearLayout topBar;

    @NonNull
    public final ViewfinderView viewfinder;

    @NonNull
    public final FrameLayout viewfinderFrame;

    @NonNull
    public final TextView zoomReadout;

    /**
     * Every argument is non-null because bind returns early with an exception before calling this.
     * The parameter order must match the argument order in bind's call, since many parameters
     * share a type and a swap would still compile.
     */
    private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout adContainer,
            @NonNull MaterialButton autoButton, @NonNull MaterialButton btnAspect,
            @NonNull MaterialButton btnFlash, @NonNull ImageView btnGrid,
            @NonNull ImageView btnSettings, @NonNull ImageView btnSurface,
            @NonNull ImageView btnSwitchCamera, @NonNull MaterialButton btnTimer,
            @NonNull ImageView captureButton, @NonNull ImageView coffeeButton,
            @NonNull FrameLayout compatContainer, @NonNull ImageView editButton,
            @NonNull LinearLayout editorPanel, @NonNull VerticalStepSlider editorSlider,
            @NonNull TextView editorTitle, @NonNull TextView editorValue, @NonNull View focusReticle,
            @NonNull GridOverlayView gridOverlay, @NonNull HistogramView histogramView,
            @NonNull MaterialButton languageButton, @NonNull TextView modePhoto,
            @NonNull LinearLayout modeStrip, @NonNull TextView modeVideo,
            @NonNull MaterialButton permissionButton, @NonNull MaterialCardView permissionCard,
            @NonNull TextView permissionText, @NonNull LinearLayout railList,
            @NonNull TextView recordTimer, @NonNull RingDialView ringDial,
            @NonNull LinearLayout ringGlyphs, @NonNull TextView ringValue,
            @NonNull ImageView shotBg, @NonNull LinearLayout topBar,
            @NonNull ViewfinderView viewfinder, @NonNull FrameLayout viewfinderFrame,
            @NonNull TextView zoomReadout) {
        // Assigning every field here is what lets them all be final.
        this.rootView = rootView;
        this.adContainer = adContainer;
        this.autoButton = autoButton;
        this.btnAspect = btnAspect;
        this.btnFlash = btnFlash;
        this.btnGrid = btnGrid;
        this.btnSettings = btnSettings;
        this.btnSurface = btnSurface;
        this.btnSwitchCamera = btnSwitchCamera;
        this.btnTimer = btnTimer;
        this.captureButton = captureButton;
        this.coffeeButton = coffeeButton;
        this.compatContainer = compatContainer;
        this.editButton = editButton;
        this.editorPanel = editorPanel;
        this.editorSlider = editorSlider;
        this.editorTitle = editorTitle;
        this.editorValue = editorValue;
        this.focusReticle = focusReticle;
        this.gridOverlay = gridOverlay;
        this.histogramView = histogramView;
        this.languageButton = languageButton;
        this.modePhoto = modePhoto;
        this.modeStrip = modeStrip;
        this.modeVideo = modeVideo;
        this.permissionButton = permissionButton;
        this.permissionCard = permissionCard;
        this.permissionText = permissionText;
        this.railList = railList;
        this.recordTimer = recordTimer;
        this.ringDial = ringDial;
        this.ringGlyphs = ringGlyphs;
        this.ringValue = ringValue;
        this.shotBg = shotBg;
        this.topBar = topBar;
        this.viewfinder = viewfinder;
        this.viewfinderFrame = viewfinderFrame;
        this.zoomReadout = zoomReadout;
    }

    /**
     * Narrows ViewBinding's View return type to ConstraintLayout through a covariant override, so
     * callers get the concrete root type without casting.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Passes a null parent, so the layout's root is not attached to anything, and LayoutInflater
     * ignores layout attributes on that root because there is no parent to build layout params
     * from.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * When attachToParent is true, parent must be non-null, because the code calls parent.addView
     * on it with no check.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always inflates with attachToRoot false, so the call returns the layout's own root view
        // rather than parent. Passing parent still lets the inflater create the root's layout
        // params for that parent type.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // Attaches by hand after inflating, so the value passed to bind stays the layout root even
        // when the view is added to parent.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Also works on a view tree inflated elsewhere, as long as it has every id below and its root
     * is a ConstraintLayout. The root must be a ViewGroup whose descendants hold the ids, because
     * findChildViewById searches below rootView.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Declared outside the labeled block, so after a break it still holds the id that failed,
        // which the exception message reports.
        int id;
        // Each failed lookup breaks out of this block and skips the return, so the only way past
        // it is the throw below. Lookups run in alphabetical field order, and only the first
        // missing id is reported, even if several are absent.
        missingId: {
            // The id is set before each lookup, so a break always leaves the current id in place.
            // For example, if autoButton is absent, id holds R.id.autoButton when control reaches
            // the throw.
            id = R.id.adContainer;
            // findChildViewById is generic and does no type check, so a view of another class
            // under this id passes the null check. Assigning it to this typed local then throws
            // ClassCastException, not the missing-view exception.
            FrameLayout adContainer = ViewBindings.findChildViewById(rootView, id);
            if (adContainer == null) {
                break missingId;
            }

            id = R.id.autoButton;
            MaterialButton autoButton = ViewBindings.findChildViewById(rootView, id);
            if (autoButton == null) {
                break missingId;
            }

            id = R.id.btnAspect;
            MaterialButton btnAspect = ViewBindings.findChildViewById(rootView, id);
            if (btnAspect == null) {
                break missingId;
            }

            id = R.id.btnFlash;
            MaterialButton btnFlash = ViewBindings.findChildViewById(rootView, id);
            if (btnFlash == null) {
                break missingId;
            }

            id = R.id.btnGrid;
            ImageView btnGrid = ViewBindings.findChildViewById(rootView, id);
            if (btnGrid == null) {
                break missingId;
            }

            id = R.id.btnSettings;
            ImageView btnSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnSettings == null) {
                break missingId;
            }

            id = R.id.btnSurface;
            ImageView btnSurface = ViewBindings.findChildViewById(rootView, id);
            if (btnSurface == null) {
                break missingId;
            }

            id = R.id.btnSwitchCamera;
            ImageView btnSwitchCamera = ViewBindings.findChildViewById(rootView, id);
            if (btnSwitchCamera == null) {
                break missingId;
            }

            id = R.id.btnTimer;
            MaterialButton btnTimer = ViewBindings.findChildViewById(rootView, id);
            if (btnTimer == null) {
                break missingId;
            }

            id = R.id.captureButton;
            ImageView captureButton = ViewBindings.findChildViewById(rootView, id);
            if (captureButton == null) {
                break missingId;
            }

            id = R.id.coffeeButton;
            ImageView coffeeButton = ViewBindings.findChildViewById(rootView, id);
            if (coffeeButton == null) {
                break missingId;
            }

            id = R.id.compatContainer;
            FrameLayout compatContainer = ViewBindings.findChildViewById(rootView, id);
            if (compatContainer == null) {
                break missingId;
            }

            id = R.id.editButton;
            ImageView editButton = ViewBindings.findChildViewById(rootView, id);
            if (editButton == null) {
                break missingId;
            }

            id = R.id.editorPanel;
            LinearLayout editorPanel = ViewBindings.findChildViewById(rootView, id);
            if (editorPanel == null) {
                break missingId;
            }

            id = R.id.editorSlider;
            // The type must match the class the layout declares for this id. Otherwise the generic
            // lookup fails with a ClassCastException at this assignment.
            VerticalStepSlider editorSlider = ViewBindings.findChildViewById(rootView, id);
            if (editorSlider == null) {
                break missingId;
            }

            id = R.id.editorTitle;
            TextView editorTitle = ViewBindings.findChildViewById(rootView, id);
            if (editorTitle == null) {
                break missingId;
            }

            id = R.id.editorValue;
            TextView editorValue = ViewBindings.findChildViewById(rootView, id);
            if (editorValue == null) {
                break missingId;
            }

            id = R.id.focusReticle;
            // Any View subclass matches here, because the local is typed as View.
            View focusReticle = ViewBindings.findChildViewById(rootView, id);
            if (focusReticle == null) {
                break missingId;
            }

            id = R.id.gridOverlay;
            GridOverlayView gridOverlay = ViewBindings.findChildViewById(rootView, id);
            if (gridOverlay == null) {
                break missingId;
            }

            id = R.id.histogramView;
            HistogramView histogramView = ViewBindings.findChildViewById(rootView, id);
            if (histogramView == null) {
                break missingId;
            }

            id = R.id.languageButton;
            MaterialButton languageButton = ViewBindings.findChildViewById(rootView, id);
            if (languageButton == null) {
                break missingId;
            }

            id = R.id.modePhoto;
            TextView modePhoto = ViewBindings.findChildViewById(rootView, id);
            if (modePhoto == null) {
                break missingId;
            }

            id = R.id.modeStrip;
            LinearLayout modeStrip = ViewBindings.findChildViewById(rootView, id);
            if (modeStrip == null) {
                break missingId;
            }

            id = R.id.modeVideo;
            TextView modeVideo = ViewBindings.findChildViewById(rootView, id);
            if (modeVideo == null) {
                break missingId;
            }

            id = R.id.permissionButton;
            MaterialButton permissionButton = ViewBindings.findChildViewById(rootView, id);
            if (permissionButton == null) {
                break missingId;
            }

            id = R.id.permissionCard;
            MaterialCardView permissionCard = ViewBindings.findChildViewById(rootView, id);
            if (permissionCard == null) {
                break missingId;
            }

            id = R.id.permissionText;
            TextView permissionText = ViewBindings.findChildViewById(rootView, id);
            if (permissionText == null) {
                break missingId;
            }

            id = R.id.railList;
            LinearLayout railList = ViewBindings.findChildViewById(rootView, id);
            if (railList == null) {
                break missingId;
            }

            id = R.id.recordTimer;
            TextView recordTimer = ViewBindings.findChildViewById(rootView, id);
            if (recordTimer == null) {
                break missingId;
            }

            id = R.id.ringDial;
            // As with the other custom view types, the layout must declare this class or a
            // subclass for the assignment to succeed.
            RingDialView ringDial = ViewBindings.findChildViewById(rootView, id);
            if (ringDial == null) {
                break missingId;
            }

            id = R.id.ringGlyphs;
            LinearLayout ringGlyphs = ViewBindings.findChildViewById(rootView, id);
            if (ringGlyphs == null) {
                break missingId;
            }

            id = R.id.ringValue;
            TextView ringValue = ViewBindings.findChildViewById(rootView, id);
            if (ringValue == null) {
                break missingId;
            }

            id = R.id.shotBg;
            ImageView shotBg = ViewBindings.findChildViewById(rootView, id);
            if (shotBg == null) {
                break missingId;
            }

            id = R.id.topBar;
            LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
            if (topBar == null) {
                break missingId;
            }

            id = R.id.viewfinder;
            ViewfinderView viewfinder = ViewBindings.findChildViewById(rootView, id);
            if (viewfinder == null) {
                break missingId;
            }

            id = R.id.viewfinderFrame;
            FrameLayout viewfinderFrame = ViewBindings.findChildViewById(rootView, id);
            if (viewfinderFrame == null) {
                break missingId;
            }

            // This is the last lookup. Reaching the return below means all 37 ids resolved to
            // non-null views.
            id = R.id.zoomReadout;
            TextView zoomReadout = ViewBindings.findChildViewById(rootView, id);
            if (zoomReadout == null) {
                break missingId;
            }

            // The root is cast only here, after all lookups succeed. A root that is not a
            // ConstraintLayout therefore fails with ClassCastException, even though every child
            // was found.
            return new ActivityMainBinding((ConstraintLayout) rootView, adContainer, autoButton,
                    btnAspect, btnFlash, btnGrid, btnSettings, btnSurface, btnSwitchCamera,
                    btnTimer, captureButton, coffeeButton, compatContainer, editButton, editorPanel,
                    editorSlider, editorTitle, editorValue, focusReticle, gridOverlay, histogramView,
                    languageButton, modePhoto, modeStrip, modeVideo, permissionButton, permissionCard,
                    permissionText, railList, recordTimer, ringDial, ringGlyphs, ringValue, shotBg,
                    topBar, viewfinder, viewfinderFrame, zoomReadout);
        }
        // Reached only through a break. getResourceName turns the numeric id into its
        // package:type/name form, so the message names the missing view rather than a bare number.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
