/*
 * Registers CtsyBaseDomainDeleteValidator with the operation this plugin is bound to, after the
 * base class has added its own validators, so the validator runs on that operation.
 */
package kd.bos.base.ctsy.opplugin;

import kd.bos.base.ctsy.validator.CtsyBaseDomainDeleteValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class CtsyBaseDomainDeletePlugin extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
	    super.onAddValidators(e);
	    e.addValidator(new CtsyBaseDomainDeleteValidator());
    }
}
