/*
 * Builds one CloudStore for each class name in the cloud_stores array resource, using reflection.
 * Any name for which ReflectionUtil returns null is skipped, so the list can be shorter than the
 * array.
 */
package core.lib.data;

import core.lib.App;
import core.lib.R;
import core.lib.util.ReflectionUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory that loads CloudStores from definitions in this libraries XML config files
 */
public class CloudStoreFactory
{
    public static List<CloudStore> loadFromConfig()
    {
        List<CloudStore> result = new ArrayList<>();

        String[] stores = App.I().getResources().getStringArray(R.array.cloud_stores);
        for (String store : stores)
        {
            CloudStore cs = ReflectionUtil.newInstance(store);
            if (cs != null)
            {
                result.add(cs);
            }
        }

        return result;
    }
}
