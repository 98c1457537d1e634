/*
 * Binds the views of a DetilActivity layout into the activity's fields, wires the more button to
 * target.more(), and undoes both on unbind. The two-argument constructor does all the work. It
 * looks up each view by id under the source view and casts it to the field's type. It also keeps
 * the clickable view so that its listener can be removed later. unbind may run only once after
 * construction, and it nulls the fields so the activity stops holding its views.
 */
package com.ixrenex.finder;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.tencent.tencentmap.mapsdk.map.MapView;

public class DetilActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind. Null after that marks the bindings as cleared, which is how a second unbind
   * call is detected.
   */
  private DetilActivity target;

  /**
   * Kept only so unbind can remove the click listener, because the activity gets no field for this
   * view.
   */
  private View viewIvMore;

  @UiThread
  public DetilActivity_ViewBinding(DetilActivity target) {
    // Searches from the window's decor view, so each id may sit anywhere in the activity's view
    // tree. The content view must already be set when this is called.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DetilActivity_ViewBinding(final DetilActivity target, View source) {
    this.target = target;

    // Each lookup throws with the quoted field name if the id is absent or the view is not of the
    // given class. A layout change that drops or retypes a view therefore fails here, at bind
    // time.
    target.mIvSearchMode = Utils.findRequiredViewAsType(source, R.id.iv_search_mode, "field 'mIvSearchMode'", ImageView.class);
    target.mTvFindmode = Utils.findRequiredViewAsType(source, R.id.tv_findmode, "field 'mTvFindmode'", TextView.class);
    target.mIvDisalert = Utils.findRequiredViewAsType(source, R.id.iv_disalert, "field 'mIvDisalert'", ImageView.class);
    target.mTvDisalert = Utils.findRequiredViewAsType(source, R.id.tv_disalert, "field 'mTvDisalert'", TextView.class);
    target.mIvAlert = Utils.findRequiredViewAsType(source, R.id.iv_alert, "field 'mIvAlert'", ImageView.class);
    target.mTvAlert = Utils.findRequiredViewAsType(source, R.id.tv_alert, "field 'mTvAlert'", TextView.class);
    target.mIvCameramode = Utils.findRequiredViewAsType(source, R.id.iv_cameramode, "field 'mIvCameramode'", ImageView.class);
    target.mTvCameramode = Utils.findRequiredViewAsType(source, R.id.tv_cameramode, "field 'mTvCameramode'", TextView.class);
    target.mRlRing = Utils.findRequiredViewAsType(source, R.id.rl_ring, "field 'mRlRing'", RelativeLayout.class);
    target.mTvDistance = Utils.findRequiredViewAsType(source, R.id.tv_distance, "field 'mTvDistance'", TextView.class);
    target.mTvDist1 = Utils.findRequiredViewAsType(source, R.id.tv_dist1, "field 'mTvDist1'", TextView.class);
    target.mTvDist2 = Utils.findRequiredViewAsType(source, R.id.tv_dist2, "field 'mTvDist2'", TextView.class);
    target.mTvDist3 = Utils.findRequiredViewAsType(source, R.id.tv_dist3, "field 'mTvDist3'", TextView.class);
    target.mTvDist4 = Utils.findRequiredViewAsType(source, R.id.tv_dist4, "field 'mTvDist4'", TextView.class);
    target.mRlFindmode = Utils.findRequiredViewAsType(source, R.id.rl_findmode, "field 'mRlFindmode'", RelativeLayout.class);
    target.mRlDisalert = Utils.findRequiredViewAsType(source, R.id.rl_disalert, "field 'mRlDisalert'", RelativeLayout.class);
    target.mRlDevicering = Utils.findRequiredViewAsType(source, R.id.rl_devicering, "field 'mRlDevicering'", RelativeLayout.class);
    target.mRlCameramode = Utils.findRequiredViewAsType(source, R.id.rl_cameramode, "field 'mRlCameramode'", RelativeLayout.class);
    target.mTvDevicename = Utils.findRequiredViewAsType(source, R.id.tv_devicename, "field 'mTvDevicename'", TextView.class);
    target.mTvMap = Utils.findRequiredViewAsType(source, R.id.tv_map, "field 'mTvMap'", TextView.class);
    target.mLlHandle = Utils.findRequiredViewAsType(source, R.id.ll_handle, "field 'mLlHandle'", LinearLayout.class);
    target.mTencentmap = Utils.findRequiredViewAsType(source, R.id.tencentmap, "field 'mTencentmap'", MapView.class);
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.container, "field 'mContainer'", FrameLayout.class);
    // The description names the method instead of a field, so a missing iv_more view is reported
    // against the click handler.
    View view = Utils.findRequiredView(source, R.id.iv_more, "method 'more'");
    viewIvMore = view;
    // DebouncingOnClickListener ignores clicks that arrive in quick succession after one is
    // handled, so rapid taps call more() once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.more();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    DetilActivity target = this.target;
    // Throwing instead of returning makes a double unbind fail loudly.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so the binding counts as unbound even if a later step throws.
    this.target = null;

    target.mIvSearchMode = null;
    target.mTvFindmode = null;
    target.mIvDisalert = null;
    target.mTvDisalert = null;
    target.mIvAlert = null;
    target.mTvAlert = null;
    target.mIvCameramode = null;
    target.mTvCameramode = null;
    target.mRlRing = null;
    target.mTvDistance = null;
    target.mTvDist1 = null;
    target.mTvDist2 = null;
    target.mTvDist3 = null;
    target.mTvDist4 = null;
    target.mRlFindmode = null;
    target.mRlDisalert = null;
    target.mRlDevicering = null;
    target.mRlCameramode = null;
    target.mTvDevicename = null;
    target.mTvMap = null;
    target.mLlHandle = null;
    target.mTencentmap = null;
    target.mContainer = null;

    // Removing the listener drops the anonymous listener's reference to the activity, which the
    // view would otherwise keep alive.
    viewIvMore.setOnClickListener(null);
    viewIvMore = null;
  }
}
