package android.databinding;

/**
 * What a data-binding compiler would generate for an app without binding adapters: an empty
 * component that the binding runtime passes around.
 */
public interface DataBindingComponent {
}
