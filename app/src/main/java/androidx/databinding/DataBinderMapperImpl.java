/*
 * Maps the app's two bound layouts to their binding classes in both directions: a layout id to a
 * new binding over the inflated view, and a root view tag to the layout id. Any other layout or
 * tag yields null or 0.
 */
package androidx.databinding;

import android.view.View;
import com.brivavan.live.football.tv.R;
import com.brivavan.live.football.tv.databinding.ChannelsBinding;
import com.brivavan.live.football.tv.databinding.HomeFragmentBinding;

/** What the data binding compiler would generate: the app's bound layouts (root tags) and their bindings. */
public class DataBinderMapperImpl extends DataBinderMapper {
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.fragment_channels) return new ChannelsBinding(component, view);
        if (layoutId == R.layout.home_fragment) return new HomeFragmentBinding(component, view);
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Bindings over several root views are not supported, so every layout gives null here.
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        if ("layout/fragment_channels_0".equals(tag)) return R.layout.fragment_channels;
        if ("layout/home_fragment_0".equals(tag)) return R.layout.home_fragment;
        return 0;
    }

    @Override
    public String convertBrIdToString(int id) {
        return null;
    }
}
