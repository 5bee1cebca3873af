// Normally generated for the app by the data-binding compiler; the app binds no component adapters.
package androidx.databinding;

public interface DataBindingComponent {
}
