package app.storefront

import qc.m_2
import tc.e_2

/** Wrappers for customer address mutations. */
class CustomerAddressMutations {
    companion object {
        /**
         * All error handlers have the same shape: g is called on the result of f, and nothing else
         * in the list is read.
         */
        private fun throwOnSetDefaultErrors(errors: m_2.e5_2) {
            val first = errors.f()
            first.g()
        }

        // Mutation wrapper
        fun updateAddressByIdMutation(
            customerAccessToken: String, addressId: e_2, firstName: String?, lastName: String?,
            company: String?, address1: String?, address2: String?, city: String?,
            country: String?, province: String?, zip: String?, phone: String?,
            shopContext: Map<String, Any?>?
        ): m_2.ia_2 {
            // Setter letters do not follow parameter order: city goes to b, country to c, zip to
            // d, province to e, address1 to f, firstName to g, lastName to h, company to i,
            // address2 to j, phone to k. Null fields are passed through unchanged.
            val input = m_2.f8_2()
                .b(city).c(country).d(zip).e(province)
                .f(address1).g(firstName).h(lastName).i(company)
                .j(address2).k(phone)
            // The shop context becomes the context inputs for the mutation; a null context passes
            // an empty list.
            return m_2.a(ShopContextHelper.buildContextInputs(shopContext)) { mut ->
                buildCreateAddress(customerAccessToken, addressId, input, mut)
            }
        }

        private fun buildCreateAddress(token: String, addressesId: e_2, input: m_2.f8_2, mut: m_2.ia_2) {
            // k takes the token, then the address id, then the input; results go through the
            // handle/store/throw chain below.
            mut.k(token, addressesId, input) { result ->
                handleCreatePayload(result)
            }
        }

        private fun handleCreatePayload(result: m_2.i4_2) {
            result.e { address -> storeCreatedAddress(address) }.f { errors -> throwOnCreateErrors(errors) }
        }

        private fun storeCreatedAddress(address: m_2.g8_2) {
            // Both the by-id and token-only paths send a returned address to
            // ProductQueries.handleAddress.
            ProductQueries.handleAddress(address)
        }

        private fun throwOnCreateErrors(errors: m_2.e5_2) {
            errors.f().g()
        }

        // Mutation wrapper
        fun updateAddressMutation(
            customerAccessToken: String, firstName: String?, lastName: String?,
            company: String?, address1: String?, address2: String?, city: String?,
            country: String?, province: String?, zip: String?, phone: String?,
            shopContext: Map<String, Any?>?
        ): m_2.ia_2 {
            val input = m_2.f8_2()
                .b(city).c(country).d(zip).e(province)
                .f(address1).g(firstName).h(lastName).i(company)
                .j(address2).k(phone)
            // This builds the same input as updateAddressByIdMutation but sends no address id, and
            // calls i instead of k.
            return m_2.a(ShopContextHelper.buildContextInputs(shopContext)) { mut ->
                buildUpdateAddress(customerAccessToken, input, mut)
            }
        }

        private fun buildUpdateAddress(token: String, input: m_2.f8_2, mut: m_2.ia_2) {
            mut.i(token, input) { result -> handleUpdatePayload(result) }
        }

        private fun handleUpdatePayload(result: m_2.c4_2) {
            result.e { address -> storeUpdatedAddress(address) }.f { errors -> throwOnUpdateErrors(errors) }
        }

        private fun storeUpdatedAddress(address: m_2.g8_2) {
            ProductQueries.handleAddress(address)
        }

        private fun throwOnUpdateErrors(errors: m_2.e5_2) {
            errors.f().g()
        }

        // Mutation wrapper
        fun deleteAddressMutation(
            customerAccessToken: String, addressId: e_2,
            shopContext: Map<String, Any?>?,
        ): m_2.ia_2 =
            m_2.a(ShopContextHelper.buildContextInputs(shopContext)) { mut ->
                buildDeleteAddress(customerAccessToken, addressId, mut)
            }

        private fun buildDeleteAddress(token: String, addressId: e_2, mut: m_2.ia_2) {
            mut.m(token, addressId) { result -> handleDeletePayload(result) }
        }

        private fun handleDeletePayload(result: m_2.p4_2) {
            // The delete result has only an error branch, so nothing is stored on success.
            result.e { errors -> throwOnDeleteErrors(errors) }
        }

        private fun throwOnDeleteErrors(errors: m_2.e5_2) {
            errors.f().g()
        }

        // Mutation wrapper
        fun setDefaultAddressMutation(
            customerAccessToken: String, addressId: e_2, shopContext: Map<String, Any?>?
        ): m_2.ia_2 =
            m_2.a(ShopContextHelper.buildContextInputs(shopContext)) { mut ->
                buildSetDefaultAddress(addressId, customerAccessToken, mut)
            }

        private fun buildSetDefaultAddress(addressId: e_2, token: String, mut: m_2.ia_2) {
            // j takes the address id before the token, the reverse of k and m.
            mut.j(addressId, token) { result -> handleSetDefaultPayload(result) }
        }

        private fun handleSetDefaultPayload(result: m_2.f4_2) {
            result.e { errors -> throwOnSetDefaultErrors(errors) }
        }
    }
}
