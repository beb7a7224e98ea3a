// Stand-in for the licence library (io.ralraro.license.core), which is not served: only the members this project uses.
package io.ralraro.license.core

enum class RalraroFeature {
    TEST, MOCK, BACKWARD_COMPATIBILITY_CHECK, PROXY_RECORD, PROXY_PASSTHROUGH, EXAMPLES_GENERATED,
    EXAMPLES_VALIDATED, VIRTUAL_SERVICE_REQUESTS_SERVED, EXAMPLES_IMPORTED_FROM_POSTMAN,
}
