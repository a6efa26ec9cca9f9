// Stand-in for the host platform: the parameter service as the project calls it.
package kd.bos.param.service;

public interface IParameterHelperService {

    /** The organisation that holds the parameters of the whole system. */
    long getParamRootOrgId();
}
