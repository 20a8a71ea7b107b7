package androidx.databinding;

/**
 * The app's binding-component interface. Gradle's data-binding compiler generates it for each
 * app; this build has no such compiler, and the app's bindings (unnamed.DataBinder) use no
 * binding adapters, so it is empty.
 */
public interface DataBindingComponent {
}
