package androidx.databinding;

/**
 * Stand-in for the data binding runtime's DataBindingComponent (androidx.databinding:databinding-
 * runtime, which no registry here serves). The app's layouts use no instance binding adapters, so
 * the component has no members; the bindings pass it along (null by default).
 */
public interface DataBindingComponent {
}
