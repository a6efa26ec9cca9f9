// Stand-in for the host platform: the parameter service; the root organisation is the setting param.rootorgid.
package kd.bos.param.service;

import kd.bos.host.HostConfig;

public class ParameterHelperService implements IParameterHelperService {

    @Override
    public long getParamRootOrgId() {
        return Long.parseLong(HostConfig.get("param.rootorgid", "100000"));
    }
}
