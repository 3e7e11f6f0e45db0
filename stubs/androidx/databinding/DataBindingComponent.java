// Stand-in for the data binding runtime's component (androidx.databinding:databinding-runtime, not
// served): the app's layouts bind no expressions, so it has no adapters to give.
package androidx.databinding;

public interface DataBindingComponent {
}
