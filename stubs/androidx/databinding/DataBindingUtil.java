package androidx.databinding;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the data binding runtime's DataBindingUtil (androidx.databinding:databinding-runtime,
 * which no registry here serves): inflates a layout and makes its binding through the app's
 * DataBinderMapperImpl (in the app's package, found by the package name) and the mappers it lists
 * in collectDependencies.
 */
public class DataBindingUtil {

    private static final List<DataBinderMapper> mappers = new ArrayList<>();

    public static <T extends ViewDataBinding> T inflate(LayoutInflater inflater, int layoutId, ViewGroup parent,
                                                        boolean attachToParent) {
        loadMappers(inflater.getContext().getPackageName());
        int before = parent != null && attachToParent ? parent.getChildCount() : 0;
        View view = inflater.inflate(layoutId, parent, attachToParent);
        if (parent != null && attachToParent) return bindToAddedViews(parent, before, layoutId);
        return bind(null, view, layoutId);
    }

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        loadMappers(activity.getPackageName());
        activity.setContentView(layoutId);
        ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        return bindToAddedViews(content, 0, layoutId);
    }

    /** The binding of a layout's root view: the one it has, or a new one from the mappers. */
    @SuppressWarnings("unchecked")
    static <T extends ViewDataBinding> T bind(DataBindingComponent bindingComponent, View root, int layoutId) {
        ViewDataBinding existing = ViewDataBinding.getBinding(root);
        if (existing != null) return (T) existing;
        synchronized (mappers) {
            for (DataBinderMapper mapper : mappers) {
                ViewDataBinding binding = mapper.getDataBinder(bindingComponent, root, layoutId);
                if (binding != null) return (T) binding;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends ViewDataBinding> T bindToAddedViews(ViewGroup parent, int start, int layoutId) {
        int added = parent.getChildCount() - start;
        if (added == 1) return bind(null, parent.getChildAt(start), layoutId);
        View[] views = new View[added];
        for (int i = 0; i < added; i++) views[i] = parent.getChildAt(start + i);
        synchronized (mappers) {
            for (DataBinderMapper mapper : mappers) {
                ViewDataBinding binding = mapper.getDataBinder(null, views, layoutId);
                if (binding != null) return (T) binding;
            }
        }
        return null;
    }

    /**
     * Mappers load on the first inflate or setContentView, by reflection on the context's package
     * name, and a missing class ends in IllegalStateException; the library instead builds its
     * generated androidx.databinding.DataBinderMapperImpl once, in a static field.
     */
    private static void loadMappers(String appPackage) {
        synchronized (mappers) {
            if (!mappers.isEmpty()) return;
            try {
                add((DataBinderMapper) Class.forName(appPackage + ".DataBinderMapperImpl").getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("no data binder mapper in " + appPackage, e);
            }
        }
    }

    private static void add(DataBinderMapper mapper) {
        for (DataBinderMapper known : mappers) if (known.getClass() == mapper.getClass()) return;
        mappers.add(mapper);
        for (DataBinderMapper dependency : mapper.collectDependencies()) add(dependency);
    }
}
