package ai.torrovo.scent.rest.api.controller

import ai.torrovo.scent.rest.api.common.AuthGuard
import ai.torrovo.scent.rest.api.service.billing.BillingService

import jakarta.servlet.http.HttpServletRequest

import org.springframework.http.MediaType
import org.springframework.web.bind.annotation.CrossOrigin
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.RequestParam
import org.springframework.web.bind.annotation.RestController

@RestController
@CrossOrigin
@RequestMapping("billing")
class BillingController(
    private val billingService: BillingService
) {
    
    /**
     * Get usage statistics for authenticated user
     * 
     * @param authToken Authentication token
     * @param httpRequest HTTP request context
     * @return Usage statistics
     */
    @GetMapping(value = ["api/usage"], consumes = [MediaType.ALL_VALUE], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun getUsage(
        @RequestParam authToken: String,
        httpRequest: HttpServletRequest
    ): BillingService.UsageStats {
        AuthGuard(authToken)
        return billingService.getUsage(authToken)
    }
    
    /**
     * Reset usage counters
     * 
     * @param authToken Authentication token
     * @param httpRequest HTTP request context
     * @return Success message
     */
    @PostMapping(value = ["reset"], consumes = [MediaType.ALL_VALUE], produces = [MediaType.APPLICATION_JSON_VALUE])
    fun resetUsage(
        @RequestParam authToken: String,
        httpRequest: HttpServletRequest
    ): String {
        AuthGuard(authToken)
        billingService.resetUsage(authToken)
        return "Usage reset successfully"
    }
}
