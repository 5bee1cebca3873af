/*
 * Declares the binding for the developer alert layout: three TextViews for the alert's heading,
 * timestamp and title, plus the alert they show. Every inflate and bind method passes
 * R.layout.developer_alert_view to DataBindingUtil, which returns the concrete subclass. Callers
 * then give that subclass an alert through setAlert, and it copies the alert's fields into the
 * views.
 */
package core.lib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import core.lib.R;
import core.lib.app.alerts.developer.DeveloperAlertInfo;

public abstract class DeveloperAlertViewBinding extends ViewDataBinding {
  @NonNull
  public final TextView tvDeveloperAlertHeading;

  @NonNull
  public final TextView tvDeveloperAlertTimestamp;

  @NonNull
  public final TextView tvDeveloperAlertTitle;

  /**
   * Holds the last alert passed to setAlert, and getAlert returns it as is; it is null until
   * setAlert is first called.
   */
  @Bindable
  protected DeveloperAlertInfo mAlert;

  protected DeveloperAlertViewBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, TextView tvDeveloperAlertHeading, TextView tvDeveloperAlertTimestamp,
      TextView tvDeveloperAlertTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.tvDeveloperAlertHeading = tvDeveloperAlertHeading;
    this.tvDeveloperAlertTimestamp = tvDeveloperAlertTimestamp;
    this.tvDeveloperAlertTitle = tvDeveloperAlertTitle;
  }

  /**
   * The concrete binding stores the alert and schedules a rebind of all three views; passing null
   * clears them on the next rebind.
   */
  public abstract void setAlert(@Nullable DeveloperAlertInfo alert);

  @Nullable
  public DeveloperAlertInfo getAlert() {
    return mAlert;
  }

  /**
   * Uses the default binding component. With attachToRoot true the view is added to root;
   * otherwise root only supplies layout parameters.
   */
  @NonNull
  public static DeveloperAlertViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static DeveloperAlertViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root,
      boolean attachToRoot, @Nullable DataBindingComponent component) {
    return DataBindingUtil.<DeveloperAlertViewBinding>inflate(inflater, R.layout.developer_alert_view, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent, so the root view gets no layout parameters from a container.
   */
  @NonNull
  public static DeveloperAlertViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  public static DeveloperAlertViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable DataBindingComponent component) {
    return DataBindingUtil.<DeveloperAlertViewBinding>inflate(inflater, R.layout.developer_alert_view, null, false, component);
  }

  /**
   * Binds to a view that was already inflated from developer_alert_view; the layout id selects
   * which binding is created for it.
   */
  public static DeveloperAlertViewBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  public static DeveloperAlertViewBinding bind(@NonNull View view, @Nullable DataBindingComponent component) {
    return (DeveloperAlertViewBinding)bind(component, view, R.layout.developer_alert_view);
  }
}
