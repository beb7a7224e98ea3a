/*
 * Turns an ErrorResponse into the HTTP reply: its status becomes the response status, and the
 * whole object is written as JSON through the injected Jackson mapper.
 */
package io.ralraro.insights.backend.obfuscated

import com.fasterxml.jackson.databind.ObjectMapper
import io.ralraro.insights.backend.internal.models.domain.ErrorResponse
import jakarta.servlet.http.HttpServletResponse
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Service

@Qualifier("ralraro.ErrorResponseService")
@Service
class ErrorResponseWriter(
    private val objectMapper: ObjectMapper
) {
    fun writeErrorResponse(response: HttpServletResponse, apiError: ErrorResponse) {
        response.status = apiError.status
        response.contentType = "application/json"
        // Status and content type are set before the body because headers can no longer change
        // once writing commits the response.
        objectMapper.writeValue(response.writer, apiError)
    }

}
