/*
 * Registers an SDK module that groups the kd.bos.base, kd.bos.common and kd.bos.yzj packages under
 * one module name.
 */
package kd.bos.base;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

@SdkModule(
        desc = "公共基础",
        name = "kd.bos.base",
        includePackages = {
                "kd.bos.base",
                "kd.bos.common",
                "kd.bos.yzj"
        })
public class BaseModule implements Module {
}
