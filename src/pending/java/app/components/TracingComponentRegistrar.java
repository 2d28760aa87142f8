/*
 * Wraps each component a Firebase ComponentRegistrar supplies so that building a named component
 * runs inside a trace section named after it. wrapComponents keeps list order and passes unnamed
 * components through unchanged. Each wrapped factory calls runTraced, which opens the section,
 * delegates to the original definition's factory and closes the section afterwards.
 */
package app.components;

import com.google.firebase.components.ComponentRegistrar;

import java.util.ArrayList;
import java.util.List;

import components.ComponentDefinition;
import components.DependencyContainer;
import components.RegistrarProcessor;

public class TracingComponentRegistrar implements RegistrarProcessor {
    @Override // components.RegistrarProcessor
    public List wrapComponents(ComponentRegistrar componentRegistrar) {
        ArrayList wrappedComponents = new ArrayList();
        for (ComponentDefinition component : (List<ComponentDefinition>) componentRegistrar.getComponents()) {
            String name = component.getName();
            if (name != null) {
                ComponentDefinition original = component;
                // original is a separate variable because component is reassigned, and the lambda
                // needs an effectively final reference to the unwrapped definition.
                component = component.withFactory(container -> TracingComponentRegistrar.runTraced(name, original, container));
            }
            wrappedComponents.add(component);
        }
        return wrappedComponents;
    }

    // Runs the component's factory inside a trace section named after the component.
    private static Object runTraced(String name, ComponentDefinition component, DependencyContainer container) {
        try {
            ComponentTrace.begin(name);
            return component.getFactory().create(container);
        } finally {
            // end runs in finally, so the section is closed even when the factory throws.
            ComponentTrace.end();
        }
    }
}
