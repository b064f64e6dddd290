// Stand-in for Yandex MapKit's runtime error type (no registry here serves MapKit); the routing
// stand-in reports none.
package com.yandex.runtime

interface Error
