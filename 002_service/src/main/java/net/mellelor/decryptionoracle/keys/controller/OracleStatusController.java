/*
 * Serves GET /oracle/status as a JSON object built from the map OracleStatusService.readStatus
 * returns; the bean is created only when ethereum.listener.enabled is "true", so otherwise the
 * path has no handler here.
 */
package net.mellelor.decryptionoracle.keys.controller;

import java.util.Map;

import net.mellelor.decryptionoracle.keys.service.OracleStatusService;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * ReST endpoint with the status of the oracle contract; exists with the OracleStatusService.
 */
@RestController
@ConditionalOnProperty(name = "ethereum.listener.enabled", havingValue = "true")
public class OracleStatusController {

	private final OracleStatusService oracleStatusService;

	public OracleStatusController(final OracleStatusService oracleStatusService) {
		this.oracleStatusService = oracleStatusService;
	}

	@GetMapping("/oracle/status")
	public Map<String, Object> status() throws Exception {
		// Failures are not caught here; Spring's error handling answers them.
		return oracleStatusService.readStatus();
	}
}
