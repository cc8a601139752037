/*
 * Wraps an inflated rail_row layout, holding typed references to its LinearLayout root and three
 * children found by ID. The inflate overloads build the view and pass it to bind, which looks up
 * each child in turn and fails fast if any is absent.
 */
package pl.norlatra.photog.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import pl.norlatra.photog.R;

public final class RailRowBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View rowFill;

  @NonNull
  public final TextView rowLabel;

  @NonNull
  public final TextView rowValue;

  private RailRowBinding(@NonNull LinearLayout rootView, @NonNull View rowFill,
      @NonNull TextView rowLabel, @NonNull TextView rowValue) {
    this.rootView = rootView;
    this.rowFill = rowFill;
    this.rowLabel = rowLabel;
    this.rowValue = rowValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RailRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RailRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the parent's layout params still apply; attaching happens
    // below only when requested.
    View root = inflater.inflate(R.layout.rail_row, parent, false);
    // With attachToParent true, parent must be non-null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RailRowBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its ID in id before searching, so a break leaves id naming the first
    // missing child for the error message.
    missingId: {
      id = R.id.rowFill;
      View rowFill = ViewBindings.findChildViewById(rootView, id);
      if (rowFill == null) {
        break missingId;
      }

      id = R.id.rowLabel;
      TextView rowLabel = ViewBindings.findChildViewById(rootView, id);
      if (rowLabel == null) {
        break missingId;
      }

      id = R.id.rowValue;
      TextView rowValue = ViewBindings.findChildViewById(rootView, id);
      if (rowValue == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException.
      return new RailRowBinding((LinearLayout) rootView, rowFill, rowLabel, rowValue);
    }
    // Turns the numeric ID into its resource name so the exception names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
