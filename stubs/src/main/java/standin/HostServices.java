// Stand-in server: the services manager (providers by service class, highest priority first).
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

final class HostServices implements ServicesManager {

    private final List<RegisteredServiceProvider<?>> providers = new CopyOnWriteArrayList<>();

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        // Unlike Bukkit's services manager, registering fires no ServiceRegisterEvent, and the
        // unregister methods below fire no ServiceUnregisterEvent.
        this.providers.add(new RegisteredServiceProvider<>(service, provider, priority, plugin));
    }

    @Override
    public void unregisterAll(Plugin plugin) {
        this.providers.removeIf(p -> p.getPlugin() == plugin);
    }

    @Override
    public void unregister(Class<?> service, Object provider) {
        this.providers.removeIf(p -> p.getService() == service && p.getProvider() == provider);
    }

    @Override
    public void unregister(Object provider) {
        this.providers.removeIf(p -> p.getProvider() == provider);
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Collection<RegisteredServiceProvider<T>> all = getRegistrations(service);
        return all.isEmpty() ? null : all.iterator().next();
    }

    @Override
    public List<RegisteredServiceProvider<?>> getRegistrations(Plugin plugin) {
        List<RegisteredServiceProvider<?>> out = new ArrayList<>();
        for (RegisteredServiceProvider<?> provider : this.providers) {
            if (provider.getPlugin() == plugin) {
                out.add(provider);
            }
        }
        return out;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> Collection<RegisteredServiceProvider<T>> getRegistrations(Class<T> service) {
        List<RegisteredServiceProvider<T>> out = new ArrayList<>();
        for (RegisteredServiceProvider<?> provider : this.providers) {
            if (provider.getService() == service) {
                out.add((RegisteredServiceProvider<T>) provider);
            }
        }
        Collections.sort(out);
        return out;
    }

    @Override
    public boolean isProvidedFor(Class<?> service) {
        return getRegistration(service) != null;
    }
}
