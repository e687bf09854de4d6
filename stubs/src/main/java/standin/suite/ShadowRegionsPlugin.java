// Stand-in for ShadowRegions: named boxes read from plugins/ShadowRegions/regions.yml.
package standin.suite;

import java.util.ArrayList;
import java.util.List;

import net.lorletix.regions.api.Region;
import net.lorletix.regions.api.RegionProvider;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads the boxes on enable and answers which hold a location. */
public final class ShadowRegionsPlugin extends JavaPlugin implements RegionProvider {

    private static final String DEFAULT_REGIONS = """
            # Stand-in ShadowRegions: named boxes, each a world and two opposite block corners (both included).
            regions:
              spawn:
                world: world
                from: [-16, -64, -16]
                to: [16, 320, 16]
            """;

    private List<Region> regions = List.of();

    @Override
    public void onEnable() {
        List<Region> loaded = new ArrayList<>();
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(
                SuitePlugins.defaultFile(this, "regions.yml", DEFAULT_REGIONS));
        ConfigurationSection section = yaml.getConfigurationSection("regions");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                List<?> from = section.getList(name + ".from");
                List<?> to = section.getList(name + ".to");
                if (!corner(from) || !corner(to)) {
                    getLogger().warning("Region " + name + " needs from: [x, y, z] and to: [x, y, z]; skipped.");
                    continue;
                }
                loaded.add(new Region(name, section.getString(name + ".world", "world"),
                        Math.min(at(from, 0), at(to, 0)), Math.min(at(from, 1), at(to, 1)), Math.min(at(from, 2), at(to, 2)),
                        Math.max(at(from, 0), at(to, 0)), Math.max(at(from, 1), at(to, 1)), Math.max(at(from, 2), at(to, 2))));
            }
        }
        this.regions = List.copyOf(loaded);
        getLogger().info("Loaded " + this.regions.size() + " region(s).");
        Bukkit.getServicesManager().register(RegionProvider.class, this, this, ServicePriority.Normal);
    }

    @Override
    public List<Region> regionsAt(Location location) {
        List<Region> result = new ArrayList<>();
        for (Region region : this.regions) {
            if (region.contains(location)) {
                result.add(region);
            }
        }
        return result;
    }

    private static boolean corner(List<?> values) {
        return values != null && values.size() == 3 && values.stream().allMatch(Number.class::isInstance);
    }

    private static int at(List<?> values, int index) {
        return ((Number) values.get(index)).intValue();
    }
}
