// Stand-in for the licence library (io.ralraro.license.core), which is not served: only the members this project uses.
package io.ralraro.license.core

enum class LicenseType { TRIAL, PAID }
