/*
 * Declares CORS settings that allow any origin pattern, any header and credentials.
 */
package com.ixnodor.doem.artemis.server.controller;

import org.springframework.web.bind.annotation.CrossOrigin;

@CrossOrigin(originPatterns = "*", allowCredentials = "true",allowedHeaders = "*")
public class BaseController {

}
