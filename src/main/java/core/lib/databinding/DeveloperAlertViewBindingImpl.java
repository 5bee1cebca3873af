/*
 * Fills the developer alert layout from a DeveloperAlertInfo. Heading and title go through
 * TextViewBindingAdapter.setText, and the timestamp together with its format goes to
 * DeveloperAlertPagerAdapter.setTimestamp. setAlert and invalidateAll set bits in mDirtyFlags
 * under the object's lock and request a rebind. executeBindings later takes and clears those bits,
 * and when bit 0x1 (alert) or 0x2 (everything) is set it reads the alert once and writes all three
 * views.
 */
package core.lib.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import core.lib.BR;
import core.lib.app.alerts.developer.DeveloperAlertInfo;

public class DeveloperAlertViewBindingImpl extends DeveloperAlertViewBinding {

  /**
   * There are no included layouts and no extra id lookups, so mapBindings collects only the views
   * tagged for binding.
   */
  @Nullable
  private static final ViewDataBinding.IncludedLayouts sIncludes = null;

  @Nullable
  private static final android.util.SparseIntArray sViewsWithIds = null;

  // views
  @NonNull
  private final android.widget.RelativeLayout mboundView0;

  // Notifies an invalidation
  private long mDirtyFlags = -1L;

  /**
   * mapBindings returns four views indexed by binding tag: 0 is the root RelativeLayout, 1 the
   * heading, 2 the title and 3 the timestamp.
   */
  public DeveloperAlertViewBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }

  private DeveloperAlertViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Zero local fields are observed, so onFieldChange never receives a change.
    super(bindingComponent, root, 0
        , (android.widget.TextView) bindings[1]
        , (android.widget.TextView) bindings[3]
        , (android.widget.TextView) bindings[2]
        );
    this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
    // The tags are cleared once mapping is done, because they only served to locate the views.
    this.mboundView0.setTag(null);
    this.tvDeveloperAlertHeading.setTag(null);
    this.tvDeveloperAlertTimestamp.setTag(null);
    this.tvDeveloperAlertTitle.setTag(null);
    setRootTag(root);
    // Schedules a first binding so the views are written even before setAlert is called; with no
    // alert they receive null.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
      // Sets the full-rebind bit 0x2 and drops any other pending bits. executeBindings treats 0x2
      // like an alert change, since both fall inside mask 0x3.
      mDirtyFlags = 0x2L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
      // Any non-zero value means executeBindings still has work, including the initial -1 and the
      // 0x2 set by invalidateAll.
      if (mDirtyFlags != 0) {
        return true;
      }
    }
    return false;
  }

  public boolean setVariable(int variableId, @Nullable Object variable)  {
    boolean variableSet = true;
    // Alert is the only variable handled here; any other id returns false so the caller knows
    // nothing was applied.
    if (BR.alert == variableId) {
      setAlert((DeveloperAlertInfo) variable);
    }
    else {
      variableSet = false;
    }
    return variableSet;
  }

  @Override
  public void setAlert(@Nullable DeveloperAlertInfo Alert) {
    this.mAlert = Alert;
    synchronized(this) {
      // Only bit 0x1 is marked and a rebind is requested instead of writing the views directly, so
      // several changes before the next pass are applied together.
      mDirtyFlags |= 0x1L;
    }
    notifyPropertyChanged(BR.alert);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // No observable fields are tracked, so field changes never trigger a rebind.
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    // The flags are copied and cleared under the lock. A setAlert that arrives while the views are
    // being written sets a fresh bit and schedules another pass, so it is not lost.
    synchronized(this) {
      dirtyFlags = mDirtyFlags;
      mDirtyFlags = 0;
    }
    java.util.Date alertTimestamp = null;
    java.lang.String alertTitle = null;
    java.lang.String alertTimestampFormat = null;
    core.lib.app.alerts.developer.DeveloperAlertInfo alert = mAlert;
    java.lang.String alertHeading = null;

    if ((dirtyFlags & 0x3L) != 0) {



                // For example, after invalidateAll dirtyFlags is 0x2, and 0x2 & 0x3 is non-zero,
                // so a non-null alert has its title, heading, timestamp and format read here.
                if (alert != null) {
                  // read alert.title
                  alertTitle = alert.getTitle();
                  // read alert.heading
                  alertHeading = alert.getHeading();
                  // read alert.timestamp
                  alertTimestamp = alert.getTimestamp();
                  // read alert.timestampFormat
                  alertTimestampFormat = alert.getTimestampFormat();
                }
    }
    // All three views are written whenever either bit is set. A null alert leaves every local
    // null, so the views are cleared.
    if ((dirtyFlags & 0x3L) != 0) {

      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvDeveloperAlertHeading, alertHeading);
      core.lib.app.alerts.developer.DeveloperAlertPagerAdapter.setTimestamp(this.tvDeveloperAlertTimestamp, alertTimestamp, alertTimestampFormat);
      androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvDeveloperAlertTitle, alertTitle);
    }
  }
  /* flag mapping
      flag 0 (0x1L): alert
      flag 1 (0x2L): null
    flag mapping end*/
}
