/*
 * Builds one description of the BadgeHub device platform when the class loads, mapping its single
 * creation template type to a factory class, and returns that same object on every request.
 */
package z9.platform.badgehub;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.api.DevCreationTemplateType;
import z9.om.dev.DevPlatform;
import z9.platform.DevPlatformInfo;
import z9.platform.DevPlatformInfoBuilder;
import z9.platform.DevPlatformInfoHolder;

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public final class BadgeHubDevPlatformInfoHolder implements DevPlatformInfoHolder {
    private static final DevPlatformInfo INSTANCE = new DevPlatformInfoBuilder(DevPlatform.BADGEHUB)
            .add(DevCreationTemplateType.IO_CONTROLLER_BADGEHUB_INTEGRATION, DevCreationTemplateData_BADGEHUB.Factory.class)
            .build();

    @Override
    public DevPlatformInfo getInstance() {
        // Each call returns the shared instance, so callers all see one object.
        return INSTANCE;
    }

}
