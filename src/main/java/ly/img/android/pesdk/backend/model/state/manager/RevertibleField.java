package ly.img.android.pesdk.backend.model.state.manager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import ly.img.android.pesdk.backend.model.constant.RevertStrategy;

/**
 * Marks a field of a {@link Settings} class as part of its saved state.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RevertibleField {
    /**
     * PRIMITIVE keeps the value as it is, so a mutable field needs another strategy or its
     * snapshot changes with it. The annotation is read by reflection, hence RUNTIME retention.
     */
    RevertStrategy strategy() default RevertStrategy.PRIMITIVE;

    /** The field is saved and restored but not compared when looking for changes. */
    boolean isNonHasChangesMarker() default false;

    /** The field is saved only to tell changes apart; it is never restored. */
    boolean isOnlyHasChangesMarker() default false;
}
