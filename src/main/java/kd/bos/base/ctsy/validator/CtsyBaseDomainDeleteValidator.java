/*
 * Rejects deleting records whose "ispreset" field reads "1". preparePropertys makes sure that
 * field is loaded, and validate then checks each entity in the operation and attaches a localized
 * error to every preset one, leaving the others untouched.
 */
package kd.bos.base.ctsy.validator;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class CtsyBaseDomainDeleteValidator extends AbstractValidator {

    private static final String IS_PRESET = "ispreset";

    @Override
    public Set<String> preparePropertys() {
        // Adds to the set from the superclass so the base properties stay loaded along with the
        // preset flag.
        final Set<String> properties = super.preparePropertys();
        properties.add(IS_PRESET);
        return properties;
    }

    @Override
    public void validate() {
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        final Iterator<ExtendedDataEntity> iterator = Arrays.stream(dataEntities).iterator();
        while (iterator.hasNext()) {
            final ExtendedDataEntity dataEntity = iterator.next();
            final DynamicObject obj = dataEntity.getDataEntity();
            // Written as "1".equals(...), so a null or any other value passes and only the exact
            // string "1" blocks deletion.
            if ("1".equals(obj.getString(IS_PRESET))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("系统预置数据不允许删除。", "CtsyBaseDomainDeleteValidator_0", "bos-base-formplugin"));
            }
        }
    }
}
