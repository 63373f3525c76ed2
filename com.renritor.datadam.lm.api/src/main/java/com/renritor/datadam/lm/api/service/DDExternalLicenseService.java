/*
 * Declares the remote call that submits an external license activation and returns an accepted or
 * rejected response; create builds a RestClient client for this interface against the given
 * service URI.
 */
package com.renritor.datadam.lm.api.service;

import com.renritor.datadam.lm.api.model.DDExternalLicenseActivation;
import com.renritor.datadam.lm.api.model.DDExternalLicenseActivationResponse;

import java.net.URI;

import org.renranex.utils.rest.RequestMapping;
import org.renranex.utils.rest.RequestParameter;
import org.renranex.utils.rest.RestClient;
import org.renranex.utils.rest.RpcException;

public interface DDExternalLicenseService {
    static DDExternalLicenseService create(URI serviceUri) {
        return RestClient.builder(serviceUri, DDExternalLicenseService.class).create();
    }

    /**
     * Sends the activation record as the activation parameter to the externalLicenseActivation
     * mapping with timeout 30; an RpcException is separate from a response whose success flag is
     * false.
     */
    @RequestMapping(value = "externalLicenseActivation", timeout = 30)
    DDExternalLicenseActivationResponse recordActivation(
            @RequestParameter("activation") DDExternalLicenseActivation activation) throws RpcException;
}
